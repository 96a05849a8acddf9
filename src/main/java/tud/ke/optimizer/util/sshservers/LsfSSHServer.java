/*
 * Builds LSF command strings and a #BSUB script header, and parses the plain-text replies of bjobs
 * and bsub into job ids. The three list readers split each line on runs of spaces and keep column
 * one when column three matches a status word, ignoring case. Job output goes to
 * jobfiles/job.%J.out and .err, matching getJobOutputPreAndSuffix.
 */
package tud.ke.optimizer.util.sshservers;

import java.util.ArrayList;
import java.util.List;

/**
 * Server implementation for LSF clusters.
 **/
public class LsfSSHServer implements ISSHServer {

	@Override
	public String createJobstatusCommand(String user) {
		return "bjobs";
	}

	@Override
	public List<String> readrunningJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		for (String line : serveranswer.split("\n")) {
			String[] sline = line.split(" +");
			// The length check skips blank and short lines, and the header never matches; e.g.
			// "101 user RUN normal" adds "101".
			if (sline.length >= 3 && sline[2].toLowerCase().equals("run")) {
				String id = sline[0];
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public List<String> readqueuedJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		for (String line : serveranswer.split("\n")) {
			String[] sline = line.split(" +");
			if (sline.length >= 3 && sline[2].toLowerCase().equals("pend")) {
				String id = sline[0];
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public String createjobsubmitcommand(String outputfolder, String command) {
		// Returned unchanged because getTemplate already sends output to files through its -o and
		// -e lines.
		return command;
	}

	@Override
	public String getTemplate(int walltime, Integer procs, String memsize, String outputFolder, String queue) {
		// Walltime seconds become hours:minutes with seconds dropped, e.g. 5400 gives 01:30;
		// memsize must parse as an int and is multiplied by 1024. The -n and -q lines appear only
		// for non-null procs and a non-empty queue.
		return "#! /bin/sh\n"
				+ "#BSUB -W "
				+ String.format("%02d:%02d", walltime / (60 * 60), (walltime / 60) % 60)
				+ "\n#BSUB -R \"span[hosts=1]\"\n"
				+ (procs != null ? "#BSUB -n " + procs + "\n" : "")
				+ "#BSUB -M " + Integer.parseInt(memsize) * 1024 + "\n"
				+ "#BSUB -o " + outputFolder + "jobfiles/job.%J.out\n"
				+ "#BSUB -e " + outputFolder + "jobfiles/job.%J.err" + (queue != null && !queue.isEmpty() ? "\n#BSUB -q " + queue : "");
	}

	@Override
	public String getBase(String queue) {
		// The queue is ignored here because getTemplate writes it; the script is fed to bsub
		// through input redirection.
		return "bsub <";
	}

	@Override
	public String getIdentstring(String serveranswer) {
		String identString = null;
		for (String line : serveranswer.split("\n")) {
			String[] result = line.split(" +");
			// Splitting on runs of spaces makes result[1] the bracketed id, such as "<123>".
			// Cutting the first and last character leaves "123". The last matching line wins, and
			// shorter lines, such as "Job not submitted.", match none.
			if (result.length >= 4 && result[0].equals("Job") && result[3].equals("submitted")) {
				identString = result[1].substring(1, result[1].length() - 1);
			}
		}
		return identString;
	}

	@Override
	public List<String> readFinishedJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		for (String line : serveranswer.split("\n")) {
			String[] sline = line.split(" +");
			if (sline.length >= 3 && sline[2].toLowerCase().equals("done")) {
				String id = sline[0];
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public String createJobsFinishedCommand(String user) {
		// The -a flag also lists finished jobs, whose DONE status readFinishedJobIDs picks out.
		return "bjobs -a";
	}

	@Override
	public String[] getJobOutputPreAndSuffix() {
		return new String[] { "job.", ".out", ".err" };
	}

	@Override
	public String getKillCommand() {
		return "bkill";
	}
}
