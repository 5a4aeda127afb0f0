-- Projects: 1 has neither its own id nor a node name; 2 has both; 3 is at no node; 4 is at a node with no name.
INSERT INTO t_src_project (fid, fprojectid, fnodename, fcurrentnode) VALUES
 (1, 0, ' ', 70), (2, 2, '开标', 71), (3, 0, ' ', 0), (4, 9, ' ', 79);
INSERT INTO t_pds_biznode_l (fid, flocaleid, fname) VALUES (70, 'zh_CN', '项目立项'), (70, 'en_US', 'Project'), (71, 'zh_CN', '开标');
-- Their entries: 11 and 13 not yet numbered, 12 is.
INSERT INTO t_src_project_a (fid, fentryid) VALUES (11, 0), (12, 12), (13, 0);
