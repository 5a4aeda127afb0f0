-- 21: a supplier number that is no id.
INSERT INTO t_src_contractentry (fentryid, fsuppliernumber) VALUES (21, 'S-01'), (22, '2002');
INSERT INTO t_src_contractentry_a (fentryid, fbdsupplierid) VALUES (21, 0), (22, 0);
