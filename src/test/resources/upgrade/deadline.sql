-- 1 and 3 have no deadline, 2 has one; of the quotes, 5 has none.
INSERT INTO t_src_biddocbill (fid, fdeadline) VALUES (1, NULL), (2, '2024-05-06 10:00:00'), (3, NULL);
INSERT INTO t_src_quotebill (fid, fdeadline) VALUES (4, '2024-05-07 09:30:00'), (5, NULL);
