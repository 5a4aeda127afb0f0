-- 1 false, 2 missing, 3 true, 4 no configuration: numbers the upgrade names; 5: another number.
INSERT INTO t_evt_subscription (fid, fnumber, fserviceconfig, fispreinsdata) VALUES
 (1, 'srm_src_question.audit.sendMsg', '{"signalemail":false}', '0'),
 (2, 'srm_sou_bidbill.audit.sendMsg', '{"signalsms":true}', '0'),
 (3, 'srm_src_bidopen.audit.sendMsg', '{"signalemail":true}', '0'),
 (4, 'srm_src_compete.audit.sendMsg', NULL, '0'),
 (5, 'srm_other.audit.sendMsg', '{"signalemail":false}', '0');
