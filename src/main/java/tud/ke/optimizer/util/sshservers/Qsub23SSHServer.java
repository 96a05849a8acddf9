/*
 * Builds PBS qsub, qstat and qdel commands and a #PBS script header, and parses the text replies
 * of qstat and qsub into job ids. Output is redirected per command by createjobsubmitcommand into
 * jobfiles/<job id>.stdout and .stderr, which is why getJobOutputPreAndSuffix has an empty prefix.
 */
package tud.ke.optimizer.util.sshservers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Server implementation for PBS (qsub) clusters.
 **/
public class Qsub23SSHServer implements ISSHServer {

	@Override
	public String createJobstatusCommand(String user) {
		return "qstat -u " + user;
	}

	@Override
	public List<String> readrunningJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		for (String line : serveranswer.split("\n")) {
			// Splitting on single spaces keeps empty tokens between padded columns, so the
			// 24-token minimum skips header and short lines; a line counts when any token is
			// exactly R.
			String[] sline = line.split(" ");
			if (sline.length >= 24 && Arrays.asList(sline).contains("R")) {
				// The first token loses its ".master.c" part, which leaves the bare id.
				String id = sline[0].replace(".master.c", "");
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public List<String> readqueuedJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		for (String line : serveranswer.split("\n")) {
			String[] sline = line.split(" ");
			if (sline.length >= 24 && Arrays.asList(sline).contains("Q")) {
				String id = sline[0].replace(".master.c", "");
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public String createjobsubmitcommand(String outputFolder, String command) {
		// the output of each command is redirected explicitly into the job files
		String newCmd = "";
		for (String subCmd : command.split("\n")) {
			// The first sub-command truncates the stdout file with >, and later ones append with
			// >>. The escaped \$ keeps PBS_JOBID from being expanded by the first shell that reads
			// this text. For example, "a\nb" gives an "a > ..." line and a "b >> ..." line.
			newCmd += subCmd
					+ (newCmd.equals("") ? " > " : " >> ")
					+ outputFolder
					+ "jobfiles/\\$PBS_JOBID.stdout"
					+ " 2> "
					+ outputFolder
					+ "jobfiles/\\$PBS_JOBID.stderr"
					+ "\n";
		}
		return newCmd;
	}

	@Override
	public String getTemplate(int walltime, Integer procs, String memsize, String outputFolder, String queue) {
		return "#! /bin/sh\n"
				+ "#PBS -l walltime="
				+ String.format("%02d:%02d:%02d", walltime / (60 * 60), walltime % (60 * 60) / 60, walltime % 60) + "\n"
				+ (procs != null ? "#PBS -l ncpus=" + procs + "\n" : "")
				+ "#PBS -l mem="
				+ memsize
				+ "gb\n"
				+ "#PBS -e "
				+ outputFolder
				+ "jobfiles/"
				+ " -o "
				+ outputFolder
				+ "jobfiles/";
	}

	@Override
	public String getBase(String queue) {
		// The queue goes on the qsub line here, not in the template.
		String base = "qsub";
		if (queue != null && !queue.isEmpty()) {
			base = "qsub -q " + queue;
		}
		return base;
	}

	@Override
	public String getIdentstring(String serveranswer) {
		String identString = null;
		for (String line : serveranswer.split("\n")) {
			if (line.contains("master.cm.cluster")) {
				// The last matching line wins, so "123.master.cm.cluster" yields "123".
				identString = line.replace(".master.cm.cluster", "");
			}
		}
		return identString;
	}

	@Override
	public List<String> readFinishedJobIDs(String serveranswer) {
		return null;
	}

	@Override
	public String createJobsFinishedCommand(String user) {
		return null;
	}

	@Override
	public String[] getJobOutputPreAndSuffix() {
		return new String[] { "", ".stdout", ".stderr" };
	}

	@Override
	public String getKillCommand() {
		return "qdel";
	}
}
