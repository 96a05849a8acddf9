/*
 * Runs shell commands on a cluster head node over SSH and uses them to submit, list and delete
 * batch jobs. Each thread gets its own connector, and every public job operation first calls
 * initSession(0). That call opens a session only when none is connected, picks the scheduler
 * backend and reads the job settings from the ValuePresenter options. Commands go through
 * executeCmd, which reads stdout to the end, turns any stderr text into an exception and can
 * reconnect and retry once. The ISSHServer backend builds the scheduler-specific commands and
 * parses their output into job IDs.
 */
package tud.ke.optimizer.util;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Random;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;

import tud.ke.optimizer.Random_main;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.sshservers.ISSHServer;
import tud.ke.optimizer.util.sshservers.LsfSSHServer;
import tud.ke.optimizer.util.sshservers.Qsub23SSHServer;
import tud.ke.optimizer.util.sshservers.SlurmSSHServer;

public class SSHConnector {

	/**
	 * Because instances are per thread, each thread holds a separate SSH session and backend.
	 */
	private static ThreadLocal<SSHConnector> instances = new ThreadLocal<SSHConnector>() {
		@Override
		public SSHConnector initialValue() {
			return new SSHConnector();
		}
	};

	/**
	 * Scheduler-specific command builder and output parser, set by initializeSSHServerInterface
	 * during initSession.
	 */
	private ISSHServer sshserver;


	public static SSHConnector getInstance() {
		return instances.get();
	}

	private Session session;
	private String sshfolder;
	private int walltime;
	private Integer procs;
	private String outputFolder;
	private String memsize;
	private String queue;
	
	public synchronized void initSession(int retries) throws Exception{
		// retries counts attempts already made: a first call with 0 allows attempts 0 to 4 before
		// failing, while the reconnect path in executeCmd starts at 3 and so allows only two.
		if(retries==5){
			Random_main.logger.info("[ERROR] Too many SSH retries\n");
			throw new Exception("Could not connect to cluster");
		}
		// Returns early when connected, so the job settings below are only reloaded when a new
		// session is opened.
		if(session != null && session.isConnected()) return;

		JSch jsch = new JSch();
		String sshuser;
		// Cluster-specific credentials in the options take precedence over the ssh user and
		// password of the thread's ConnectConfiguration.
		if(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.user")!=null){
			sshuser=ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.user");
		} else {
			sshuser=ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshuser);
		}
		String sshpwd;
		if(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.pwd")!=null){
			sshpwd=ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.pwd");
		} else {
			sshpwd=ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshpwd);
		}
		String sshhost = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head");
		
		String system = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.system");
		// Runs before the connection attempt, so the backend is chosen even if connecting fails
		// afterwards.
		initializeSSHServerInterface(system);
		
		try {

			// the head node's key must be among the known hosts; an unknown or changed key is refused
			jsch.setKnownHosts("~/.ssh/known_hosts");
			session = jsch.getSession(sshuser, sshhost, 22);
			// Answers every password, passphrase and keyboard-interactive prompt with the same
			// password, and answers no to yes/no prompts such as accepting a host key.
			class myUserInfo implements UserInfo,
					UIKeyboardInteractive {
				public String getPassphrase() {
					return sshpwd;
				}

				public String getPassword() {
					return sshpwd;
				}

				public boolean promptPassphrase(String arg0) {
					return true;
				}

				public boolean promptPassword(String arg0) {
					return true;
				}

				public boolean promptYesNo(String arg0) {
					return false;
				}

				public void showMessage(String arg0) {
					Random_main.logger.info(arg0+"\n");
				}

				@Override
				public String[] promptKeyboardInteractive(String arg0,
						String arg1, String arg2, String[] arg3, boolean[] arg4) {
					return new String[] { sshpwd };
				}

			}
			session.setUserInfo(new myUserInfo());
			session.connect();
		} catch (JSchException e) {
			e.printStackTrace();
			Random_main.logger.info("SSH retry\n");
			// Each failed connect recurses with one more retry; when the recursive call succeeds,
			// this call also goes on to load the settings below.
			initSession(retries+1);
		}

		this.sshfolder = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.folder");
		// An unset walltime reads as -1 and becomes 30; any set value is multiplied by 60, so 2
		// becomes 120.
		this.walltime = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.cluster.walltime")==-1?30:ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.cluster.walltime")*60;
		// procs stays null when the option is missing or empty; otherwise it is parsed as an
		// integer.
		this.procs = (ValuePresenter.getInstance().opts.getProperty("optimizer.procs")==null || ValuePresenter.getInstance().opts.getProperty("optimizer.procs").equals("")  )?null:Integer.parseInt(ValuePresenter.getInstance().opts.getProperty("optimizer.procs"));
		// The output folder defaults to an empty string and the memory size to "2".
		this.outputFolder=(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.output")==null)?"":ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.output");
		this.memsize = (ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.mem")==null)?"2":ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.mem");
		this.queue=ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.queue");
		
	}
	
	

	
	private void initializeSSHServerInterface(String serversystem) {
		// Only "qsub2.3", "slurm" and "lsf" are recognised; any other name leaves the current
		// backend unchanged.
		if(serversystem.equals("qsub2.3")){
			this.sshserver= new Qsub23SSHServer();
		}
		else if (serversystem.equals("slurm")){
			this.sshserver = new SlurmSSHServer();
		}
		else if (serversystem.equals("lsf")){
			this.sshserver = new LsfSSHServer();
		}
		
	}

	public void executeCmd(String cmd, boolean retry) throws Exception{
		executeCmd(cmd, retry, false);
	}

	public String executeCmdwithResult(String cmd, boolean retry) throws Exception{
		return executeCmd(cmd, retry, true);
	}
	
	private String executeCmd(String cmd, boolean retry, boolean withResult) throws Exception {
		try{
		initSession(0);
		// Stdout is fed through a pipe into a reader so it can be consumed line by line.
		ChannelExec channel = (ChannelExec) session.openChannel("exec");

		PipedInputStream pis = new PipedInputStream();
		BufferedReader brout = new BufferedReader(new InputStreamReader(pis));
		channel.setOutputStream(new PipedOutputStream(pis));

		// stderr is kept whole, so that it never blocks the session while stdout is read
		ByteArrayOutputStream errOut = new ByteArrayOutputStream();
		channel.setErrStream(errOut);

		channel.setCommand(cmd);

		channel.connect();
		String result="", line="",err="";
		Thread.sleep(100);
		
		// readLine returns null only once the remote side closes its output, so both loops wait
		// for the command to finish; with withResult each line is kept with a trailing newline.
		if(withResult){
			while((line = brout.readLine()) != null){
				result=result+line+"\n";
			}
		} else {
			while((line = brout.readLine()) != null){
				// ignore, but data needs to be read
			}
		}
		err=errOut.toString();
		pis.close();
		brout.close();
		channel.disconnect();
		// Any stderr output counts as failure, even when the command itself exited normally, and
		// its text becomes the exception message.
		if(err.length()>0) throw new Exception(err);
		return result;
		}catch(Exception e){
			e.printStackTrace();
			// With retry the session is dropped and reopened, then after a random wait of 1000 to
			// 1999 ms the command runs once more with retry off, so a second failure is thrown.
			if(retry){
				Random_main.logger.info("Trying session reconnect and single re-execution\n");
				//reset the session
				exit();
				// Starting at 3 leaves two connect attempts before initSession gives up.
				initSession(3);
				try {
					Thread.sleep(1000+new Random().nextInt(1000));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				return executeCmd(cmd, false, withResult);
			} else throw e;
		}
	}



	public List<String> runningIDs() throws Exception{
		initSession(0);
		// Running and queued IDs come from the same status command for the session's user, parsed
		// differently by the backend.
		return sshserver.readrunningJobIDs(executeCmdwithResult(sshserver.createJobstatusCommand(session.getUserName()), true));
	}
	public List<String> queuedIDs() throws Exception{
		initSession(0);
		return sshserver.readqueuedJobIDs(executeCmdwithResult(sshserver.createJobstatusCommand(session.getUserName()), true));
	}
	public List<String> finishedIDs() throws Exception {
		initSession(0);
		String finishCmd = sshserver.createJobsFinishedCommand(session.getUserName());
		// A backend without a finished-jobs command yields null rather than a list.
		if(finishCmd==null)
			return null;
		return sshserver.readFinishedJobIDs(executeCmdwithResult(finishCmd,true));
	}

	public void deleteFiles(String identifier) throws Exception {
		initSession(0);
		String sshfolder = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.folder");
		// Removes every file whose name starts with job plus the identifier, such as the job file
		// written by submit; a failure here is not retried.
		executeCmd("rm "+sshfolder+"jobfiles/job"+identifier+"*",false);
	}

	public String submit(String command, String identifier) throws Exception{
		initSession(0);
		// The backend wraps the command, and the template is built from walltime, processor count,
		// memory size, output folder and queue.
		command = sshserver.createjobsubmitcommand(outputFolder, command);
		
		String template = sshserver.getTemplate(walltime, procs, memsize, outputFolder, queue);

		// execute on login node / submit headnode
		String base = sshserver.getBase(queue);
		// cd into the cluster folder, create a folder "jobfiles" and write the command into a new jobfile
		// then use the submit command on this jobfile
		String sshcmd = "cd "+sshfolder+"; mkdir -p jobfiles; echo  \""+template+"\n"
						+ command +"\" > jobfiles/job"+identifier+".job ; "+base+" jobfiles/job"+identifier+".job";

		// execute and retrieve Job-ID from the submit output
		return sshserver.getIdentstring(executeCmdwithResult(sshcmd,true));
	}
	
	public void delete(String id) throws Exception{
		initSession(0);
		String sshcmd = sshserver.getKillCommand()+" "+id;
		executeCmd(sshcmd, true);
	}

	/**
	 * Deletes a list of jobs in one step
	 * @param stopList
	 * @throws Exception 
	 */
	public void deleteMultiple(List<String> stopList) throws Exception {
		initSession(0);
		// Takes the first ID out of the caller's list, so that list is changed and an empty one
		// throws; all kill commands then run in one remote call, joined by " ; ".
		String sshcmd = sshserver.getKillCommand()+" "+stopList.remove(0);
		for(String id : stopList){
			sshcmd+=" ; "+sshserver.getKillCommand()+" "+id;
		}
		executeCmd(sshcmd, true);
	}
	
	public void exit(){
		if(session!=null){
			session.disconnect();
			session=null;
		}
	}
	
	public String[] getPreAndSuffixes(){
		return sshserver.getJobOutputPreAndSuffix();
	}
	
	@Override
	public void finalize(){
		// Closes the session when the connector is garbage collected.
		exit();
	}
	
	public void getSCPFile(String remoteFilePath, String localFilePath){
        // Copies a remote file with Ant's Scp task, using the same credential lookup as
        // initSession; trust is off, so the host key must already be in the user's known_hosts.
        Scp scp = new Scp();
		String sshuser;
		if(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.user")!=null){
			sshuser=ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.user");
		} else {
			sshuser=ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshuser);
		}
		String sshpwd;
		if(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.pwd")!=null){
			sshpwd=ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head.pwd");
		} else {
			sshpwd=ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshpwd);
		}
		String sshhost = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.head");
        scp.setFile(sshuser + ":" + sshpwd + "@" + sshhost
                + ":" + remoteFilePath);
        scp.setLocalTofile(localFilePath);
        scp.setProject(new Project());
        scp.setTrust(false);
        scp.setKnownhosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        scp.execute();		
	}

	
}
