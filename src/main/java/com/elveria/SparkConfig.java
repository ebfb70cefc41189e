/*
 * Turns a spark-submit style command line into one mutable settings object, using Apache Commons
 * CLI for the named options. All of the work happens in the constructor. It registers long
 * options, parses them, and copies each value into a field. It then makes its own pass over the
 * raw tokens to find the positional main executor and its arguments. Comma-separated options
 * become lists. A --conf pair with one of eight recognised spark.cz keys fills an identity or job
 * field, and every other pair is kept as raw text. --kill or --status switch the object into a
 * submission-control mode instead. Lombok supplies the accessors that callers use to read the
 * result.
 */
package com.elveria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Lombok generates a public getter and setter for every field, so these package-private fields can
 * be read and changed from outside the package; the constructor itself assigns the fields directly
 * rather than through the setters.
 */
@Setter
@Getter
public class SparkConfig {

    /**
     * Identity and connection settings come only from --conf entries with spark.cz keys, never
     * from a dedicated option. Each stays null unless its key appears. The two Long fields go
     * through Long.valueOf, so a non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    public Long instanceId = null;
    String instanceName = null;
    String workspace = null;
    String username = null;
    String password = null;
    Long userId = null;
    String vCluster = null;
    String token = null;

    // elveria
    String jobType = null;

    // spark-submit
    String master = null;
    /**
     * Single-valued spark-submit settings keep the option text exactly as typed, with no
     * validation or trimming, and stay null when the option is absent.
     */
    String deployMode;
    String mainClass = null;
    String name = null;
    /**
     * List settings start null and become a list only when their option is present. Null therefore
     * means the option was absent, while an empty list means it was given an empty value. For
     * example, --jars a.jar,b.jar yields [a.jar, b.jar].
     */
    List<String> jars = null;
    List<String> packages;
    List<String> excludePackages;
    /**
     * Unlike the list options, repositories is stored as the single comma-separated string it was
     * given and is never split.
     */
    String repositories;
    List<String> pyFiles;
    List<String> files;
    List<String> archives;
    String file;

    /**
     * Holds every --conf entry whose key is not one of the recognised spark.cz keys, as the
     * original PROP=VALUE text in command-line order. It starts as an empty list and is never
     * null, so callers can iterate it without a check.
     */
    List<String> confs = new ArrayList<String>();
    String propertiesFile;
    String driverMemory;
    String driverJavaOptions;
    String driverLibraryPath;
    String driverClassPath;

    /**
     * Core and executor counts are kept as strings and never parsed here. --num-executors abc is
     * stored as "abc", and any range check is left to whoever reads the field.
     */
    String driverCores;
    String executorMemory;
    String totalExecutorCores;
    String numExecutors;
    String executorCores;

    /**
     * At most one of these three flags ends up true. Help returns before kill or status is
     * examined, and kill is checked before status in an if/else chain.
     */
    boolean isHelp = false;
    boolean isKill = false;
    boolean isStatus = false;

    /**
     * Holds the value of whichever of --kill or --status won; it stays null when neither was
     * given.
     */
    String submissionId = null;

    /**
     * These are filled only when neither --kill nor --status is present. mainExecutor is the first
     * positional token, or null if there is none. args starts empty, so it is an empty list rather
     * than null when nothing follows the main executor.
     */
    String mainExecutor = null;
    List<String> args = new ArrayList<String>();

    /**
     * Throws ParseException from Commons CLI when the tokens do not fit the registered options,
     * for example an unknown --flag or a value-taking option at the very end with no value. The
     * parameter named args hides the field of the same name. Inside this constructor, plain args
     * is the raw token array and this.args is the output list of positional arguments.
     */
    public SparkConfig(String[] args) throws ParseException {

        // Only long options are registered, since none sets a short name, so each is written as
        // --name value or --name=value. argName only changes the placeholder shown in the help
        // text.
        Options options = new Options();
        options.addOption(
                Option.builder()
                        .argName("JOB_TYPE")
                        .longOpt("job-type")
                        .desc("The lakehouse job type (same as --conf spark.cz.job.type).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("MASTER_URL")
                        .longOpt("master")
                        .desc("host:port, master url")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("DEPLOY_MODE")
                        .longOpt("deploy-mode")
                        .desc(
                                "Whether to launch the driver program locally (\"client\") or\n"
                                        + "                              on one of the worker machines inside the cluster (\"cluster\")\n"
                                        + "                              (Default: client).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("CLASS_NAME")
                        .longOpt("class")
                        .desc("Your application's main class (for Java / Scala apps).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("NAME")
                        .longOpt("name")
                        .desc("A name of your application.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("JARS")
                        .longOpt("jars")
                        .desc(
                                "Comma-separated list of jars to include on the driver\n"
                                        + "                              and executor classpaths.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .longOpt("packages")
                        .desc(
                                "Comma-separated list of maven coordinates of jars to include\n"
                                        + "                              on the driver and executor classpaths. Will search the local\n"
                                        + "                              maven repo, then maven central and any additional remote\n"
                                        + "                              repositories given by --repositories. The format for the\n"
                                        + "                              coordinates should be groupId:artifactId:version.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .longOpt("exclude-packages")
                        .desc(
                                "Comma-separated list of groupId:artifactId, to exclude while\n"
                                        + "                              resolving the dependencies provided in --packages to avoid\n"
                                        + "                              dependency conflicts.")
                        .hasArg()
                        .build());

        options.addOption(
                Option.builder()
                        .longOpt("repositories")
                        .desc(
                                "Comma-separated list of additional remote repositories to\n"
                                        + "                              search for the maven coordinates given with --packages.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("PY_FILES")
                        .longOpt("py-files")
                        .desc(
                                "Comma-separated list of .zip, .egg, or .py files to place\n"
                                        + "                              on the PYTHONPATH for Python apps.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("FILES")
                        .longOpt("files")
                        .desc(
                                "Comma-separated list of files to be placed in the working\n"
                                        + "                              directory of each executor. File paths of these files\n"
                                        + "                              in executors can be accessed via SparkFiles.get(fileName).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("ARCHIVES")
                        .longOpt("archives")
                        .desc(
                                "Comma-separated list of archives to be extracted into the\n"
                                        + "                              working directory of each executor.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("PROP=VALUE")
                        .longOpt("conf")
                        .desc("Arbitrary Spark configuration property.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("FILE")
                        .longOpt("properties-file")
                        .desc(
                                "Path to a file from which to load extra properties. If not\n"
                                        + "                              specified, this will look for conf/spark-defaults.conf.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("MEM")
                        .longOpt("driver-memory")
                        .desc("Memory for driver (e.g. 1000M, 2G) (Default: 1024M).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .longOpt("driver-java-options")
                        .desc("Extra Java options to pass to the driver.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .longOpt("driver-library-path")
                        .desc("Extra library path entries to pass to the driver.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .longOpt("driver-class-path")
                        .desc(
                                "Extra class path entries to pass to the driver. Note that\n"
                                        + "                              jars added with --jars are automatically included in the\n"
                                        + "                              classpath.")
                        .hasArg()
                        .build());

        options.addOption(
                Option.builder()
                        .argName("MEM")
                        .longOpt("executor-memory")
                        .desc("Memory per executor (e.g. 1000M, 2G) (Default: 1G).")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("NAME")
                        .longOpt("proxy-user")
                        .desc(
                                "User to impersonate when submitting the application.\n"
                                        + "                              This argument does not work with --principal / --keytab.")
                        .hasArg()
                        .build());
        // Help is the only registered option built without hasArg. The positional scan at the end
        // of the constructor relies on every other option consuming exactly one following token.
        options.addOption(
                Option.builder()
                        .argName("-h")
                        .longOpt("help")
                        .desc("Show this help message and exit.")
                        .build());

        options.addOption(
                Option.builder()
                        .argName("NUM")
                        .longOpt("driver-cores")
                        .desc("Number of cores used by the driver, only in cluster mode\n"
                                + "                              (Default: 1).")
                        .hasArg()
                        .build());
        // Kill and status take the submission id as their argument; the argName strings are only
        // what the help text prints.
        options.addOption(
                Option.builder()
                        .argName("--kill SUBMISSION_ID")
                        .longOpt("kill")
                        .desc("If given, kills the driver specified.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("--status SUBMISSION_ID")
                        .longOpt("status")
                        .desc("If given, requests the status of the driver specified.")
                        .hasArg()
                        .build());

        options.addOption(
                Option.builder()
                        .argName("NUM")
                        .longOpt("total-executor-cores")
                        .desc("Total cores for all executors.")
                        .hasArg()
                        .build());
        options.addOption(
                Option.builder()
                        .argName("NUM")
                        .longOpt("num-executors")
                        .desc(
                                "Number of executors to launch (Default: 2).\n"
                                        + "                              If dynamic allocation is enabled, the initial number of\n"
                                        + "                              executors will be at least NUM.")
                        .hasArg()
                        .build());
        // The option is registered as executor-core, in the singular, and its value lands in the
        // executorCores field.
        options.addOption(
                Option.builder()
                        .argName("NUM")
                        .longOpt("executor-core")
                        .desc(
                                "Number of cores used by each executor. (Default: 1 in\n"
                                        + "                              YARN and K8S modes, or all available cores on the worker\n"
                                        + "                              in standalone mode).")
                        .hasArg()
                        .build());

        // DefaultParser does not stop at the first positional token. Options written after the
        // main executor are still read as options here, and the manual scan below skips them.
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);

        // Help prints the usage and returns at once. Every other field keeps its default even if
        // more options were given, so isHelp is the only meaningful field in that case.
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java CommandLineArgsWithCLI", options);
            isHelp = true;
            return;
        }
        if (cmd.hasOption("job-type")) {
            this.jobType = cmd.getOptionValue("job-type");
        }
        if (cmd.hasOption("master")) {
            this.master = cmd.getOptionValue("master");
        }
        if (cmd.hasOption("deploy-mode")) {
            this.deployMode = cmd.getOptionValue("deploy-mode");
        }
        if (cmd.hasOption("class")) {
            this.mainClass = cmd.getOptionValue("class");
        }
        if (cmd.hasOption("name")) {
            this.name = cmd.getOptionValue("name");
        }
        // Each list option reads one value (getOptionValue returns the first if the option is
        // repeated), creates the list and splits the value on commas. The empty check matters
        // because "".split(",") yields [""], which would add one blank entry. With the check,
        // --jars "" leaves an empty list. Note that "a,,b" still gives [a, "", b], while "a,b,"
        // gives [a, b] because split drops trailing empty strings.
        if (cmd.hasOption("jars")) {
            if (this.jars == null) {
                this.jars = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("jars").isEmpty())
                this.jars.addAll(Arrays.asList(cmd.getOptionValue("jars").split(",")));
        }
        if (cmd.hasOption("packages")) {
            if (this.packages == null) {
                this.packages = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("packages").isEmpty())
                this.packages.addAll(Arrays.asList(cmd.getOptionValue("packages").split(",")));
        }
        if (cmd.hasOption("exclude-packages")) {
            if (this.excludePackages == null) {
                this.excludePackages = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("exclude-packages").isEmpty())
                this.excludePackages.addAll(Arrays.asList(cmd.getOptionValue("exclude-packages").split(",")));
        }
        if (cmd.hasOption("py-files")) {
            if (this.pyFiles == null) {
                this.pyFiles = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("py-files").isEmpty())
                this.pyFiles.addAll(Arrays.asList(cmd.getOptionValue("py-files").split(",")));
        }
        if (cmd.hasOption("files")) {
            if (this.files == null) {
                this.files = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("files").isEmpty())
                this.files.addAll(Arrays.asList(cmd.getOptionValue("files").split(",")));
        }
        if (cmd.hasOption("archives")) {
            if (this.archives == null) {
                this.archives = new ArrayList<String>();
            }
            if (!cmd.getOptionValue("archives").isEmpty())
                this.archives.addAll(Arrays.asList(cmd.getOptionValue("archives").split(",")));
        }
        if (cmd.hasOption("file")) {
            this.file = cmd.getOptionValue("file");
        }
        if (cmd.hasOption("repositories")) {
            this.repositories = cmd.getOptionValue("repositories");
        }
        // Every occurrence of --conf is processed, in order. Each value is split at the first '='
        // only, so spark.x=a=b gives key spark.x and value a=b. A value with no '=' has no second
        // element, so reading index 1 throws ArrayIndexOutOfBoundsException.
        if (cmd.hasOption("conf")) {
            for (String conf : cmd.getOptionValues("conf")) {
                String key = conf.split("=", 2)[0];
                String value = conf.split("=", 2)[1];
                // Keys are compared ignoring case, so SPARK.CZ.USER.NAME=ann sets username to ann.
                // Only the value is stored, and the key's spelling is dropped.
                if (key.equalsIgnoreCase("spark.cz.instance.name")) {
                    this.instanceName = value;
                } else if (key.equalsIgnoreCase("spark.cz.instance.id")) {
                    // For example, spark.cz.instance.id=12 gives instanceId 12. A blank or
                    // non-numeric value throws NumberFormatException and aborts the whole
                    // constructor.
                    this.instanceId = Long.valueOf(value);
                } else if (key.equalsIgnoreCase("spark.cz.user.name")) {
                    this.username = value;
                } else if (key.equalsIgnoreCase("spark.cz.user.id")) {
                    this.userId = Long.valueOf(value);
                } else if (key.equalsIgnoreCase("spark.cz.password")) {
                    this.password = value;
                } else if (key.equalsIgnoreCase("spark.cz.vcluster")) {
                    this.vCluster = value;
                } else if (key.equalsIgnoreCase("spark.cz.workspace")) {
                    this.workspace = value;
                } else if (key.equalsIgnoreCase("spark.cz.job.type")) {
                    // This runs after the --job-type option was read, so the --conf entry wins.
                    // With --job-type batch --conf spark.cz.job.type=stream, jobType ends as
                    // stream.
                    this.jobType = value;
                } else {
                    // Any unrecognised key is kept as the full original text with its casing
                    // unchanged. Repeating the same key adds a second entry rather than replacing
                    // the first.
                    this.confs.add(conf);
                }
            }
        }
        if (cmd.hasOption("properties-file")) {
            this.propertiesFile = cmd.getOptionValue("properties-file");
        }
        if (cmd.hasOption("driver-memory")) {
            this.driverMemory = cmd.getOptionValue("driver-memory");
        }
        if (cmd.hasOption("driver-java-options")) {
            this.driverJavaOptions = cmd.getOptionValue("driver-java-options");
        }
        if (cmd.hasOption("driver-library-path")) {
            this.driverLibraryPath = cmd.getOptionValue("driver-library-path");
        }
        if (cmd.hasOption("driver-class-path")) {
            this.driverClassPath = cmd.getOptionValue("driver-class-path");
        }
        if (cmd.hasOption("driver-cores")) {
            this.driverCores = cmd.getOptionValue("driver-cores");
        }

        if (cmd.hasOption("executor-memory")) {
            this.executorMemory = cmd.getOptionValue("executor-memory");
        }
        if (cmd.hasOption("total-executor-cores")) {
            this.totalExecutorCores = cmd.getOptionValue("total-executor-cores");
        }
        if (cmd.hasOption("num-executors")) {
            this.numExecutors = cmd.getOptionValue("num-executors");
        }
        if (cmd.hasOption("executor-core")) {
            this.executorCores = cmd.getOptionValue("executor-core");
        }
        // --kill takes precedence over --status, so with both given only isKill is set and
        // submissionId comes from --kill. In either mode the positional scan is skipped, leaving
        // mainExecutor null and args empty.
        if (cmd.hasOption("kill")) {
            this.isKill = true;
            this.submissionId = cmd.getOptionValue("kill");
        } else if (cmd.hasOption("status")) {
            this.isStatus = true;
            this.submissionId = cmd.getOptionValue("status");
        } else {
            // each "--option" is skipped together with its value (a "--option=value" is one token);
            // the first positional argument is the main executor, the rest are its arguments
            for (int i = 0; i < args.length; i++) {
                // Skipping exactly one token is sound because every option that can reach this
                // loop takes a value. --help has already returned, so an option token without '='
                // is always followed by its value. The i++ here plus the loop's own increment
                // steps past both tokens.
                if (args[i].startsWith("--")) {
                    if (!args[i].contains("="))
                        i++;
                } else if (this.mainExecutor == null) {
                    this.mainExecutor = args[i];
                } else {
                    // This writes to the field this.args, not the parameter. Positional tokens
                    // after the main executor keep their command-line order.
                    this.args.add(args[i]);
                }
            }
        }
    }
}
