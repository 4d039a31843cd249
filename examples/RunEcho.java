import com.evlalia.proxy.ComponentDatabase;
import com.evlalia.proxy.Job;
import com.evlalia.proxy.JobResult;
import com.evlalia.proxy.PipelinePilotServer;
import com.evlalia.proxy.XmldbHelper;

/**
 * Logs in to the workflow server, registers a small protocol, runs it with an input and prints a
 * result. Usage: java -cp "target/classes:target/dependency/*" examples/RunEcho.java root user password
 */
public class RunEcho {
	public static void main(String[] args) throws Exception {
		PipelinePilotServer server = new PipelinePilotServer(args[0], args[1], args[2]);
		ComponentDatabase db = server.getComponentDatabase();
		db.createFolder("Protocols/Examples");
		String protocol = "<protocol name=\"Echo\" description=\"Echoes its input\">"
				+ "<parameter name=\"Text\" type=\"String\" required=\"true\" help=\"What to echo\"/></protocol>";
		System.out.println(XmldbHelper.registerComponent(db, "Protocols/Examples", protocol.getBytes("UTF-8")));

		Job job = server.createJob("Protocols/Examples/Echo");
		job.setInputValue("Text", "Hello from " + args[1]);
		JobResult result = job.runAndPoll(60000);
		System.out.println("Job " + job.getJobId() + " " + job.getStatus() + ": Text = " + result.getWebExportResult("Text"));
		job.releaseJob();
	}
}
