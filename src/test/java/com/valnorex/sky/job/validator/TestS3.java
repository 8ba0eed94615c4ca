/*
 * Sets up the fixture shared by all validator tests. Class initialization starts an S3Proxy, seeds
 * its buckets through the AWS client, and builds one InstalledAlgoValidator. Factories then wire
 * JobValidator and BatchValidator from the same S3 client, ObjectMapper and algorithm map. Helpers
 * build job and batch requests, upload zipped workflow descriptions, and assert the status code of
 * a thrown ValidationErrorException.
 */
package com.valnorex.sky.job.validator;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationStatusCode;
import com.valnorex.sky.job.validator.model.BatchJobDefinitionSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchJobSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchSubmitRequest;
import com.valnorex.sky.job.validator.model.JobSubmitRequest;
import com.valnorex.sky.services.job.manager.domain.Job;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * One in-memory S3Proxy on a free port of 127.0.0.1 for all tests, filled through the real client
 * with workflows and the installed-algorithms file, and the components built as Spring builds them.
 */
final class TestS3 {
    static final String WORKFLOW = "s3://workflows/align.cpw";
    static final String INSTALLED_ALGOS = "s3://config/installed-algos.json";
    /**
     * Declares tools align_reads 1.2 and call_variants 2.0, the inputs Reads and Reference, the
     * parameter prefix Option: and the output folders results and /reports/summary/.
     */
    static final String WORKFLOW_XML = "<workflowDescription version=\"1\"><createdBy><toolsUsed>"
            + "<tool classKey=\"align_reads\" version=\"1.2\" name=\"Align\"/>"
            + "<tool classKey=\"call_variants\" version=\"2.0\" name=\"Call\"><plugin id=\"caller\" version=\"3\" name=\"Caller\"/></tool>"
            + "</toolsUsed></createdBy><inputs><input name=\"Reads\"/><input name=\"Reference\"/></inputs>"
            + "<parameters><parameter name=\"Min quality\"/><parameter name=\"Export destination\"/></parameters>"
            + "<prefixes><prefix>Option: </prefix></prefixes>"
            + "<outputs><folder>results</folder><folder>/reports/summary/</folder></outputs></workflowDescription>";
    /**
     * Installs exactly the two tools of WORKFLOW_XML at the same versions, so the default workflow
     * passes the tool checks.
     */
    static final String ALGOS_JSON = "{\"align_reads\": {\"version\": 1.2}, \"call_variants\": {\"version\": 2.0}}";
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Fields initialize in textual order, so S3 is set before ALGOS is built with it. start can
     * use ALGOS_JSON and WORKFLOW_XML because they are compile-time constants.
     */
    static final AmazonS3 S3 = start();
    static final InstalledAlgoValidator ALGOS = new InstalledAlgoValidator(INSTALLED_ALGOS, S3);

    private TestS3() {
    }

    /**
     * Any failure here occurs during class initialization, so it surfaces as an
     * ExceptionInInitializerError in the first test that touches TestS3.
     */
    private static AmazonS3 start() {
        try {
            // The transient store keeps blobs in memory. Port 0 lets the proxy bind any free port,
            // and the identity and credential must match the client's.
            S3Proxy proxy = S3Proxy.builder()
                    .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
                    .endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-identity", "test-credential").build();
            proxy.start();
            // Polls every 10 ms until the proxy reports STARTED, before its port is read and
            // requests are sent.
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
            // Path-style access keeps the bucket in the URL path, since the endpoint is a bare IP
            // address. The region only feeds request signing.
            AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + proxy.getPort(), "us-east-1"))
                    .withPathStyleAccessEnabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test-identity", "test-credential")))
                    .build();
            // Only these two buckets are created, so the no-such-bucket test gets a missing
            // bucket.
            s3.createBucket("workflows");
            s3.createBucket("config");
            s3.putObject("config", "installed-algos.json", ALGOS_JSON);
            putWorkflow("align.cpw", WORKFLOW_XML, s3);
            return s3;
        } catch (Exception e) {
            // Wraps checked exceptions, which a static field initializer cannot throw.
            throw new IllegalStateException(e);
        }
    }

    /** Puts a .cpw holding the XML as workflow-description.xml, or as other.xml for a key starting with "noentry". */
    static String putWorkflow(String key, String xml, AmazonS3 s3) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream at the end of the block writes the archive's central directory,
        // so bytes is complete before its size is taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(key.startsWith("noentry") ? "other.xml" : "workflow-description.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        ObjectMetadata metadata = new ObjectMetadata();
        // Giving the length up front stops the version 1 client from buffering the stream to find
        // its size.
        metadata.setContentLength(bytes.size());
        s3.putObject("workflows", key, new ByteArrayInputStream(bytes.toByteArray()), metadata);
        return "s3://workflows/" + key;
    }

    static JobValidator jobValidator(boolean signingRequired) {
        // The signing policy is a lambda returning the fixed flag. Each validator gets a fresh
        // instance but shares the S3 client, mapper and ALGOS.
        return new JobValidator(S3, MAPPER, () -> signingRequired, ALGOS);
    }

    static BatchValidator batchValidator() {
        // Batch validators are always built with signing not required.
        return new BatchValidator(S3, () -> false, ALGOS);
    }

    /** A job request bound from JSON as the service binds it, its definition made of the parts given. */
    static JobSubmitRequest jobRequest(String jobName, String workflowUrl, Map<String, List<String>> parameters, List<String> deleteFolders) throws IOException {
        Map<String, Object> definition = new LinkedHashMap<>();
        definition.put("workflowUrl", workflowUrl);
        definition.put("parameters", parameters);
        definition.put("destinationUrl", "s3://output/run");
        definition.put("deleteFolders", deleteFolders);
        return MAPPER.readValue(MAPPER.writeValueAsString(Map.of("jobName", jobName, "jobDefinition", definition)), JobSubmitRequest.class);
    }

    static BatchJobSubmitRequest batchJob(String workflowUrl, Map<String, List<String>> parameters, List<String> deleteFolders) {
        // Every batch job gets the name job, no job tag and the FAIL_FAST strategy.
        return new BatchJobSubmitRequest("job", new BatchJobDefinitionSubmitRequest(workflowUrl, parameters, deleteFolders), null, Job.FailureStrategy.FAIL_FAST);
    }

    /** A batch whose job "align" writes results and whose job "call" reads align's results folder. */
    static BatchSubmitRequest twoJobBatch() {
        // A mutable LinkedHashMap is used because tests put and remove jobs on the map returned by
        // getJobs.
        Map<String, BatchJobSubmitRequest> jobs = new LinkedHashMap<>();
        jobs.put("align", batchJob(WORKFLOW, Map.of("Reads", List.of("s3://data/reads.fq")), List.of()));
        jobs.put("call", batchJob(WORKFLOW, Map.of("Reads", List.of("job-output://align/results")), List.of()));
        BatchSubmitRequest batch = new BatchSubmitRequest();
        batch.setBatchTemplateVersion("1");
        batch.setBatchName("nightly");
        batch.setBatchDescription("two jobs");
        batch.setDestinationUrl("s3://output/nightly");
        batch.setJobs(jobs);
        return batch;
    }

    static void assertFails(ValidationStatusCode expected, Executable executable) {
        // assertThrows returns the caught exception, whose status code is then compared with the
        // expected one.
        assertEquals(expected, assertThrows(ValidationErrorException.class, executable).getStatusCode());
    }
}
