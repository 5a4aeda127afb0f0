package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform's upgrade plug-in: the host's upgrade of an application calls it
 * before it runs the version's SQL script on the database that dbKey routes to.
 */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
