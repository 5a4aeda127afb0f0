-- 1 and 3: a demand quantity that is not the requested one; 2: already the same.
INSERT INTO t_src_applyentry (fentryid, freqqty2, fdemandqty) VALUES (1, 5, 0), (2, 7.5, 7.5), (3, 12, 3);
