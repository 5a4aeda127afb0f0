-- 1001-1200: a first page of numbers that no supplier has; 2101: a number with letters; 2102: no such supplier.
INSERT INTO t_src_contractentry (fentryid, fsuppliernumber) SELECT X + 1000, 'NONE' FROM SYSTEM_RANGE(1, 200);
INSERT INTO t_src_contractentry_a (fentryid, fbdsupplierid) SELECT X + 1000, 0 FROM SYSTEM_RANGE(1, 200);
INSERT INTO t_src_contractentry (fentryid, fsuppliernumber) VALUES (2101, 'S-01'), (2102, '2002');
INSERT INTO t_src_contractentry_a (fentryid, fbdsupplierid) VALUES (2101, 0), (2102, 0);
INSERT INTO t_bd_supplier (fid, fnumber) VALUES (903, 'S-01');
