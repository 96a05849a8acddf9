package tud.ke.cwirth.tools;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Forwards a free local port over SSH to port 3306 of the database host, as seen from the SSH
 * host.
 */
public class SSHTunnelConnector {
	private final String sshhost, sshuser, sshpwd, sqlhost;
	private Session session;
	private int port;

	public SSHTunnelConnector(String sshhost, String sshuser, String sshpwd, String sqlhost) {
		this.sshhost = sshhost;
		this.sshuser = sshuser;
		this.sshpwd = sshpwd;
		this.sqlhost = sqlhost;
	}

	public void connect() {
		try {
			JSch jsch = new JSch();
			// the SSH host's key must be among the known hosts; an unknown or changed key is refused
			jsch.setKnownHosts("~/.ssh/known_hosts");
			session = jsch.getSession(sshuser, sshhost, 22);
			session.setPassword(sshpwd);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect();
			port = session.setPortForwardingL(0, sqlhost, 3306);
		} catch (JSchException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public int getPort() {
		return port;
	}

	public void exit() {
		if (session != null)
			session.disconnect();
	}
}
