-- 11: no supplier yet, number 1001; 12: a supplier already; 13: a blank number; 14: an empty number.
INSERT INTO t_src_contractentry (fentryid, fsuppliernumber) VALUES (11, '1001'), (12, '1002'), (13, ' '), (14, '');
INSERT INTO t_src_contractentry_a (fentryid, fbdsupplierid) VALUES (11, 0), (12, 555), (13, 0), (14, 0);
INSERT INTO t_bd_supplier (fid, fnumber) VALUES (901, '1001'), (902, '1002');
