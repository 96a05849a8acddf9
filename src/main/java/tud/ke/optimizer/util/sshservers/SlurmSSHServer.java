/*
 * Builds SLURM sbatch, squeue and scancel commands and an #SBATCH script header, and parses the
 * replies of squeue and sbatch into job ids. The three list readers find the JOBID and ST columns
 * by name in the first reply line. They then read those columns from every later line after
 * collapsing runs of spaces, so the column order may vary. The template's working directory comes
 * from the optimizer.cluster.folder property in ValuePresenter's options.
 */
package tud.ke.optimizer.util.sshservers;

import java.util.ArrayList;
import java.util.List;

import tud.ke.optimizer.eval.ValuePresenter;

/**
 * Server implementation for SLURM clusters.
 **/
public class SlurmSSHServer implements ISSHServer {
	@Override
	public String createJobstatusCommand(String user) {
		return "squeue -u " + user;
	}

	@Override
	public List<String> readrunningJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		String[] lines = serveranswer.split("\n");
		// The header is normalised the same way as the data lines so the indexes line up; e.g.
		// "JOBID PARTITION NAME USER ST TIME" gives idxID 0 and idxST 4.
		int idxID = this.getIDIndex(lines[0].trim().replaceAll(" +", " "));
		int idxST = this.getStatusIndex(lines[0].trim().replaceAll(" +", " "));
		for (int i = 1; i < lines.length; i++) {
			String[] sline = lines[i].trim().replaceAll(" +", " ").split(" ");
			// R is SLURM's running state code, and the comparison ignores case.
			if (sline[idxST].toLowerCase().equals("r")) {
				String id = sline[idxID];
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Returns the position of the ST token in a single-spaced header, or -1 when the token is
	 * absent.
	 */
	private int getStatusIndex(String line) {
		String[] sline = line.split(" ");
		for (int i = 0; i < sline.length; i++) {
			if (sline[i].equals("ST")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of the JOBID token in a single-spaced header, or -1 when the token is
	 * absent.
	 */
	private int getIDIndex(String line) {
		String[] sline = line.split(" ");
		for (int i = 0; i < sline.length; i++) {
			if (sline[i].equals("JOBID")) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<String> readqueuedJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		String[] lines = serveranswer.split("\n");
		int idxID = this.getIDIndex(lines[0].trim().replaceAll(" +", " "));
		int idxST = this.getStatusIndex(lines[0].trim().replaceAll(" +", " "));
		for (int i = 1; i < lines.length; i++) {
			String[] sline = lines[i].trim().replaceAll(" +", " ").split(" ");
			// PD is SLURM's pending state code.
			if (sline[idxST].toLowerCase().equals("pd")) {
				String id = sline[idxID];
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public String createjobsubmitcommand(String outputfolder, String command) {

		// Returned unchanged because the -o and -e lines of getTemplate already send output to
		// files.
		return command;
	}

	@Override
	public String getTemplate(int walltime, Integer procs, String memsize, String outputFolder, String queue) {
		// Memory is memsize times 1024, so memsize must parse as an int, and walltime seconds
		// become hh:mm:ss. -N 1-1 keeps the job on one node, and -c requests procs CPUs per task.
		String template = "#! /bin/sh\n" + "#SBATCH -D "
				+ ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.folder") + "\n"
				+ "#SBATCH --mem=" + Integer.parseInt(memsize) * 1024 + "\n" + "#SBATCH --time="
				+ String.format("%02d:%02d:%02d", walltime / (60 * 60), walltime % (60 * 60) / 60, walltime % 60) + "\n"
				+ "#SBATCH -c " + procs + "\n" + "#SBATCH -N 1-1" + "\n" + "#SBATCH -o " + outputFolder
				+ "jobfiles/job.%J.out\n" + "#SBATCH -e " + outputFolder + "jobfiles/job.%J.err";

		return template;
	}

	@Override
	public String getBase(String queue) {
		String base = "sbatch";
		if (queue != null && !queue.isEmpty()) {
			// The -p flag selects the partition.
			base = "sbatch -p " + queue;
		}
		return base;
	}

	@Override
	public String getIdentstring(String serveranswer) {
		String identString = null;
		for (String line : serveranswer.split("\n")) {
			String[] result = line.split(" ");
			// Reads the id from a reply such as "Submitted batch job 456", giving "456"; the last
			// such line wins.
			if (result[0].equals("Submitted") && result[1].equals("batch") && result[2].equals("job")) {
				identString = result[3];
			}
		}
		return identString;
	}

	@Override
	public List<String> readFinishedJobIDs(String serveranswer) {
		List<String> ids = new ArrayList<>();
		String[] lines = serveranswer.split("\n");
		int idxID = this.getIDIndex(lines[0].trim().replaceAll(" +", " "));
		int idxST = this.getStatusIndex(lines[0].trim().replaceAll(" +", " "));
		for (int i = 1; i < lines.length; i++) {
			String[] sline = lines[i].trim().replaceAll(" +", " ").split(" ");
			// CD is SLURM's completed state code; the command from createJobsFinishedCommand
			// already limits squeue to that state with -t cd.
			if (sline[idxST].toLowerCase().equals("cd")) {
				String id = sline[idxID];
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public String createJobsFinishedCommand(String user) {
		return "squeue -t cd -u " + user;
	}

	@Override
	public String[] getJobOutputPreAndSuffix() {
		return new String[] { "job.", ".out", ".err" };
	}

	@Override
	public String getKillCommand() {
		return "scancel";
	}
}
