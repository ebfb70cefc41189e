/*
 * Tests the SparkSubmit command line end to end against an in-process HTTPS lakehouse server,
 * which is started once for the class and shared by every test. Each test goes through run, which
 * adds the connection and account options, calls SparkSubmit.main and captures what it printed.
 * submitted then looks up the job the server stored from that output, so assertions check the
 * exact request body the client sent. Job ids keep growing across tests, so each test uses only
 * the ids it got itself.
 */
package com.elveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import lakehouse.LakehouseServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SparkSubmitTest {
    static LakehouseServer lakehouse;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, so run reads the bound port back from the
        // server instead of assuming one.
        lakehouse = new LakehouseServer(0, "inst", "alice", "secret");
    }

    @AfterAll
    static void stop() {
        lakehouse.server.stop(0);
    }

    /** Runs SparkSubmit.main as alice against the stand-in and returns what it printed. */
    static String run(String password, String... args) {
        // The fixed connection and account options come first, so a test's own arguments follow
        // them and can add further --conf entries.
        List<String> all = new ArrayList<>(List.of("--master", "localhost:" + lakehouse.server.getAddress().getPort(),
                "--conf", "spark.cz.instance.name=inst", "--conf", "spark.cz.user.name=alice",
                "--conf", "spark.cz.password=" + password, "--conf", "spark.cz.workspace=ws"));
        all.addAll(List.of(args));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured by swapping System.out, and autoflush makes every println land in the
        // buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            SparkSubmit.main(all.toArray(new String[0]));
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when main
            // throws, as it does in the refused login test.
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    static JSONObject submitted(String printed) {
        // The server stores the submitted request body itself, so the returned object shows the
        // fields SparkSubmit sent, or null if the printed id is unknown.
        return lakehouse.jobs.get(new JSONObject(printed).getString("jobId"));
    }

    @Test
    void helpPrintsTheOptions() {
        String help = run("secret", "--help");
        assertTrue(help.startsWith("usage:"), help);
        assertTrue(help.contains("--master <MASTER_URL>"), help);
        assertTrue(help.contains("--job-type <JOB_TYPE>"), help);
    }

    @Test
    void jarJobSendsItsOptionsArgumentsAndAccount() {
        // The vcluster value "vc=1" must arrive whole, so only the first '=' of a --conf separates
        // key from value, and an option with an empty value such as spark.executor.cores= is still
        // passed on.
        JSONObject job = submitted(run("secret", "--name", "app.py", "--class=com.example.Main",
                "--jars", "a.jar,b.jar", "--conf", "spark.cz.vcluster=vc=1", "--conf", "spark.cz.job.type=SPARK",
                "--conf", "spark.executor.cores=", "--conf", "spark.executor.memory=2g", "app.jar", "arg1", "arg2"));
        assertEquals("app.py", job.getString("jobName"));
        assertEquals("app.jar", job.getString("mainJar"));
        assertEquals("com.example.Main", job.getString("className"));
        assertEquals(List.of("a.jar", "b.jar"), job.getJSONArray("jars").toList());
        assertEquals(List.of("arg1", "arg2"), job.getJSONArray("args").toList());
        // Only the options outside spark.cz end up in configs, while the spark.cz ones become
        // their own fields, such as virtualCluster, jobType and the account's workspace.
        assertEquals(List.of("spark.executor.cores=", "spark.executor.memory=2g"),
                job.getJSONArray("configs").toList());
        assertEquals("vc=1", job.getString("virtualCluster"));
        assertEquals("SPARK", job.getString("jobType"));
        assertEquals("ws", job.getJSONObject("account").getString("workspace"));
    }

    @Test
    void pythonJobSendsItsPyFilesAndNoEmptyJars() {
        // An empty --jars value must produce no jars field at all, not a list holding one empty
        // name.
        JSONObject job = submitted(run("secret", "--job-type", "PYSPARK", "--jars", "", "--py-files", "util.py,lib.zip",
                "main.py"));
        assertEquals("PYSPARK", job.getString("jobType"));
        assertEquals("main.py", job.getString("primaryPyFile"));
        assertEquals(List.of("util.py", "lib.zip"), job.getJSONArray("pyFiles").toList());
        assertFalse(job.has("mainJar"));
        assertFalse(job.has("jars"));
    }

    @Test
    void statusPrintsTheJobAndItsState() {
        String jobId = new JSONObject(run("secret", "app.jar")).getString("jobId");
        JSONObject status = new JSONObject(run("secret", "--status", jobId));
        assertEquals(jobId, status.getString("jobId"));
        // The server marks every accepted job RUNNING and never moves it on, so the status reads
        // that state back.
        assertEquals("RUNNING", status.getString("state"));
    }

    @Test
    void killStopsTheJob() {
        String jobId = new JSONObject(run("secret", "app.jar")).getString("jobId");
        assertEquals("KILLED", new JSONObject(run("secret", "--kill", jobId)).getString("state"));
        // Kill changes the stored job object in place, so the later status call sees KILLED as
        // well.
        assertEquals("KILLED", new JSONObject(run("secret", "--status", jobId)).getString("state"));
    }

    @Test
    void refusedLoginFailsAfterThreeTries() {
        // With the wrong password the login is refused before any job call is made, so "101" need
        // not name a real job.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("wrong", "--status", "101"));
        assertTrue(e.getMessage().contains("Apply lakehouse token fail"), e.getMessage());
    }
}
