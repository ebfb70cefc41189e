/*
 * Command-line client that turns parsed arguments into HTTP calls against a lakehouse Spark job
 * manager. main builds a SparkConfig and returns early for help; otherwise the kill or status flag
 * routes to getJob with an API name, and everything else goes to submitJob. Both of those call
 * login first, which posts credentials with retries and writes the token, instance id and user id
 * back into the config, so login must run before any request body is built. Job responses are
 * printed as one concatenated string; job-call failures are only printed, while login failures
 * propagate as exceptions.
 */
package com.elveria;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.cli.ParseException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SparkSubmit {
    /**
     * Lazily created by getHttpClient and used only by login; getJob and submitJob each build
     * their own local client that shadows this field.
     */
    private static CloseableHttpClient httpClient;

    public static void main(String[] args) {
        SparkConfig config;
        try {
            config = new SparkConfig(args);
            // Help returns before any network call or login is attempted.
            if (config.isHelp) {
                return;
            }
        } catch (ParseException e) {
            // Parse errors are rethrown unchecked, so main ends with a stack trace instead of
            // continuing with no config.
            throw new RuntimeException(e);
        }

        // Kill is checked before status, so if both flags are set the job is killed.
        if (config.isKill) {
            getJob(config, "killJob");
        } else if (config.isStatus) {
            getJob(config, "getJob");
        } else {
            submitJob(config);
        }

    }

    /**
     * Posts the account block plus jobId to /api/v1/jobmanager/ followed by the api name, which
     * main passes as either killJob or getJob.
     */
    private static void getJob(SparkConfig config, String api) {
        // Must precede the body: login sets the token, instanceId and userId read below, and
        // throws if no token is obtained, skipping the request entirely.
        login(config);
        String getJobUrl = "https://" + config.getMaster() + "/api/v1/jobmanager/" + api;

        HttpPost post = new HttpPost(getJobUrl);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/json");
        post.setHeader("token", config.getToken());
        JSONObject jsonObject = new JSONObject();
        JSONObject account = new JSONObject();
        account.put("instanceId", config.getInstanceId());
        account.put("workspace", config.getWorkspace());
        account.put("userName", config.getUsername());
        account.put("userId", config.getUserId());
        jsonObject.put("account", account);
        // The target job is identified by the submission id from the command line.
        jsonObject.put("jobId", config.getSubmissionId());

        StringEntity stringEntity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);
        post.setEntity(stringEntity);

        try {
            HttpResponse response = httpClient.execute(post);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line response prints joined on a single
            // line.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            System.out.println(result);
        } catch (Exception e) {
            // Any failure, including a network error, is reported here and the method still
            // returns normally.
            e.printStackTrace();
            System.out.println("call lakehouse spark server failed");
        }
    }

    private static void submitJob(SparkConfig config) {
        login(config);
        String submitUrl = "https://" + config.getMaster() + "/api/v1/jobmanager/submitJob";

        HttpPost post = new HttpPost(submitUrl);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        // Define the HTTP request headers
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/json");
        post.setHeader("token", config.getToken());

        // 创建 JSON 对象
        JSONObject jsonObject = new JSONObject();
        JSONObject account = new JSONObject();
        account.put("instanceId", config.getInstanceId());
        account.put("workspace", config.getWorkspace());
        account.put("userName", config.getUsername());
        account.put("userId", config.getUserId());
        jsonObject.put("account", account);
        jsonObject.put("jobName", config.getName());
        jsonObject.put("virtualCluster", config.getVCluster());
        jsonObject.put("jobType", config.getJobType());
        // Each list is sent only when it is non-null and non-empty, so an empty list leaves the
        // key out rather than sending an empty array.
        if (config.getJars() != null && !config.getJars().isEmpty()) {
            jsonObject.put("jars", new JSONArray(config.getJars()));
        }
        if (config.getPyFiles() != null && !config.getPyFiles().isEmpty()) {
            jsonObject.put("pyFiles", new JSONArray(config.getPyFiles()));
        }
        if (config.getFiles() != null && !config.getFiles().isEmpty()) {
            jsonObject.put("files", new JSONArray(config.getFiles()));
        }
        if (config.getArchives() != null && !config.getArchives().isEmpty()) {
            jsonObject.put("archives", new JSONArray(config.getArchives()));
        }

        // The main executor is routed by suffix: app.jar goes to mainJar, job.py to primaryPyFile;
        // any other suffix, or null, sends neither key. The match is case-sensitive, so APP.JAR
        // sends neither.
        if (config.getMainExecutor() != null && config.getMainExecutor().endsWith(".jar")) {
            jsonObject.put("mainJar", config.getMainExecutor());
        } else if (config.getMainExecutor() != null && config.getMainExecutor().endsWith(".py")) {
            jsonObject.put("primaryPyFile", config.getMainExecutor());
        }
        jsonObject.put("className", config.getMainClass());

        if (config.getArgs() != null && !config.getArgs().isEmpty()) {
            jsonObject.put("args", new JSONArray(config.getArgs()));
        }
        // Unlike the lists above, configs is sent whenever it is non-null, even if empty.
        if (config.getConfs() != null) {
            jsonObject.put("configs", new JSONArray(config.getConfs()));
        }
        // Define the request entity, the main JSON request body
        StringEntity stringEntity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);

        // Set the request entity
        post.setEntity(stringEntity);

        try {
            // Send the HTTP request and get the response
            HttpResponse response = httpClient.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            System.out.println(result);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("call lakehouse spark server failed");
        }
    }
    /**
     * Builds the shared client on first call and returns the same instance afterwards.
     */
    private static CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientBuilder.create().build();
        }
        return httpClient;
    }

    /**
     * Obtains a session token by posting instance name, username and password to the portal's
     * single-login endpoint, then stores the returned token and ids on config.
     */
    private static void login(SparkConfig config) {
        String url = "https://" + config.getMaster() + "/elveria-portal/user/loginSingle";
        CloseableHttpClient client = getHttpClient();
        Map<String, Object> req = new HashMap<>();
        req.put("instanceName", config.getInstanceName());
        req.put("username", config.getUsername());
        req.put("password", config.getPassword());
        Gson gson = new Gson();
        String requestBody = gson.toJson(req);

        HttpPost post = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        post.setEntity(stringEntity);
        try {
            // Counts attempts from 1; failing attempts 1 and 2 each sleep 3 seconds, and a failing
            // attempt 3 throws, so at most three requests are sent.
            int tried =1;
            // Retry the login up to three times, waiting 3 seconds between attempts
            while (true) {
                // A fresh id per attempt is sent under two header names and quoted in the final
                // error message to match server logs.
                String requestId = UUID.randomUUID().toString();
                post.setHeader("X-Request-ID", requestId);
                post.setHeader("requestId", requestId);
                HttpResponse response = client.execute(post);
                BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                Type type = new TypeToken<Map<Object, Object>>(){}.getType();
                Map<Object,Object> resp = gson.fromJson(result.toString(), type);
                // data is re-serialized and parsed again to get a map; if data is absent it
                // serializes to null and parses back to null, which the check below treats as
                // failure.
                Map<String,Object> dataMap = gson.fromJson(gson.toJson(resp.get("data")), type);
                // Success is judged only by a non-empty token in data; the HTTP status code is
                // never inspected.
                if (dataMap == null || dataMap.get("token") == null || dataMap.get("token").toString().isEmpty()) {
                    if (tried == 3) {
                        String errorMsg = String.format("Apply lakehouse token fail, user: %s, instance: %s, response: %s, requestId: %s",
                            config.getUsername(), config.getInstanceName(), response, requestId);
                        throw new RuntimeException(errorMsg);
                    }
                    Thread.sleep( 3000);

                } else {
                    config.setToken(dataMap.get("token").toString());
                    // Gson parses untyped JSON numbers as Double, so the ids are cast and
                    // narrowed, e.g. 42 arrives as 42.0 and is stored as 42L.
                    config.setInstanceId(((Double)dataMap.get("instanceId")).longValue());
                    config.setUserId(((Double)dataMap.get("userId")).longValue());
                    return;
                }
                tried ++ ;

            }
        } catch (Exception e) {
            // This also wraps the RuntimeException thrown after the third attempt and any
            // interrupt during sleep, so callers see it nested one level deeper.
            throw new RuntimeException(e);
        }

    }
}
