package tud.ke.optimizer.util.sshservers;

import java.util.List;

/**
 * Interface for managing the job control of runtasks.
 **/
public interface ISSHServer {
	/**
	 * Creates the command to read the jobs
	 **/
	String createJobstatusCommand(String user);

	String createJobsFinishedCommand(String user);
	/**
	 * Reads the currently running jobs.
	 **/
	List<String> readrunningJobIDs(String serveranswer);

	/**
	 * Reads the currently queued jobs.
	 **/
	List<String> readqueuedJobIDs(String serveranswer);

	List<String> readFinishedJobIDs(String serveranswer);

	/**
	 * Creates the command to submit the job (if joboutputfolder is not null, an outputfolder for the jobs has to be
	 * set)
	 **/
	String createjobsubmitcommand(String joboutputFolder, String command);

	/**
	 * Every implementation treats walltime as seconds. A null procs makes LSF and PBS leave out
	 * the processor line.
	 */
	String getTemplate(int walltime, Integer procs, String mem, String outputFolder, String configString);

	String getBase(String configString);

	/**
	 * Returns the job id found in the submit answer, or null if no line matches.
	 */
	String getIdentstring(String answer);

	/**
	 * Element 0 is the output file prefix, element 1 the stdout suffix and element 2 the stderr
	 * suffix.
	 */
	String[] getJobOutputPreAndSuffix();

	String getKillCommand();
}
