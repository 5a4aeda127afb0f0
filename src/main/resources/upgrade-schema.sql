-- The tables and columns that the upgrade plug-ins' SQL reads and writes (kd.scm.src.opplugin.*UpgradePlugin).
-- Numbers default to 0 and texts to a space, as the platform's rows keep an empty value.
CREATE TABLE t_src_applyentry (fentryid BIGINT PRIMARY KEY, freqqty2 DECIMAL(23,10) DEFAULT 0, fdemandqty DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_src_contractentry (fentryid BIGINT PRIMARY KEY, fsuppliernumber VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_src_contractentry_a (fentryid BIGINT PRIMARY KEY, fbdsupplierid BIGINT DEFAULT 0);
CREATE TABLE t_bd_supplier (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_evt_subscription (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fserviceconfig VARCHAR, fispreinsdata CHAR(1) DEFAULT '0');
CREATE TABLE t_src_project (fid BIGINT PRIMARY KEY, fprojectid BIGINT DEFAULT 0, fnodename VARCHAR(100) DEFAULT ' ', fcurrentnode BIGINT DEFAULT 0);
CREATE TABLE t_src_project_a (fid BIGINT PRIMARY KEY, fentryid BIGINT DEFAULT 0);
CREATE TABLE t_pds_biznode_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(100) DEFAULT ' ');
CREATE TABLE t_src_biddocbill (fid BIGINT PRIMARY KEY, fdeadline TIMESTAMP);
CREATE TABLE t_src_quotebill (fid BIGINT PRIMARY KEY, fdeadline TIMESTAMP);
