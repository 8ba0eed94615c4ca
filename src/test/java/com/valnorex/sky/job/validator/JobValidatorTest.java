/*
 * Drives JobValidator through job requests built by TestS3, each expected to pass or to fail with
 * a given ValidationStatusCode. The cases cover the job name, why a workflow archive cannot be
 * loaded, the signing policy, whether each tool is installed at its version, parameter names and
 * delete folders. The signing flag passed to jobValidator decides whether plain s3 URLs are
 * refused.
 */
package com.valnorex.sky.job.validator;

import static com.valnorex.sky.job.validator.TestS3.*;
import static com.valnorex.sky.job.validator.exceptions.ValidationStatusCode.*;

import com.valnorex.sky.job.validator.model.JobSubmitRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JobValidatorTest {

    @Test
    void validatesAJobBoundFromJsonAndRefusesAnEmptyName() throws Exception {
        // The job name is filled in through %s, so the valid and the blank-name requests differ
        // only in that field.
        String json = "{\"jobName\": \"%s\", \"jobTag\": \"sample-1\", \"jobDefinition\": {"
                + "\"workflowUrl\": \"s3://workflows/align.cpw\", \"destinationUrl\": \"s3://output/run-1\","
                + "\"parameters\": {\"Reads\": [\"s3://data/reads.fq\"], \"Min quality\": [\"20\"]},"
                + "\"deleteFolders\": [\"/reports\"]}}";
        jobValidator(false).validate(MAPPER.readValue(String.format(json, "align sample"), JobSubmitRequest.class));
        // A name of one space is refused as empty.
        assertFails(JOB_NAME_IS_EMPTY, () -> jobValidator(false).validate(MAPPER.readValue(String.format(json, " "), JobSubmitRequest.class)));
    }

    @Test
    void reportsWhyAWorkflowCannotBeLoaded() throws Exception {
        // The workflows bucket exists but this key does not.
        assertFails(NO_SUCH_S3_KEY, () -> validate(false, "s3://workflows/missing.cpw", Map.of()));
        assertFails(NO_SUCH_S3_BUCKET, () -> validate(false, "s3://no-such-bucket/align.cpw", Map.of()));
        String noEntry = putWorkflow("noentry.cpw", WORKFLOW_XML, S3);
        // The archive holds the XML as other.xml, because putWorkflow does this for keys starting
        // with noentry.
        assertFails(NO_WORKFLOW_DESCRIPTION_FILE, () -> validate(false, noEntry, Map.of()));
        String invalid = putWorkflow("invalid.cpw", "<workflow><unclosed></workflow>", S3);
        assertFails(INVALID_WORKFLOW_DESCRIPTION, () -> validate(false, invalid, Map.of()));
        // Only the description's version changes from 1 to 2; the tools' version attributes are
        // left as they are.
        String version2 = putWorkflow("version2.cpw", WORKFLOW_XML.replace("version=\"1\"", "version=\"2\""), S3);
        assertFails(WORKFLOW_VERSION_IS_NOT_SUPPORTED, () -> validate(false, version2, Map.of()));
    }

    @Test
    void signingPolicyRefusesPlainS3UrlsButNotSignedOnesOrExportDestinations() throws Exception {
        assertFails(S3_URI_NOT_ALLOWED_BY_POLICY, () -> validate(true, WORKFLOW, Map.of()));
        // Presigned through the real client, the URL stays valid for 600,000 ms, ten minutes from
        // now.
        String signed = S3.generatePresignedUrl("workflows", "align.cpw", new Date(System.currentTimeMillis() + 600_000)).toString();
        // A plain s3 URL is accepted under signing when passed through the export-destination
        // option.
        validate(true, signed, Map.of("Option: export-destination", List.of("s3://output/export")));
        // The same workflow with a plain s3 URL as the Reads input is refused.
        assertFails(S3_URI_NOT_ALLOWED_BY_POLICY, () -> validate(true, signed, Map.of("Reads", List.of("s3://data/reads.fq"))));
    }

    @Test
    void everyToolMustBeInstalledAtItsVersion() throws Exception {
        // trim_reads is not in ALGOS_JSON, so the renamed tool is not installed.
        String unknownTool = putWorkflow("unknown-tool.cpw", WORKFLOW_XML.replace("call_variants", "trim_reads"), S3);
        assertFails(ALGO_NOT_INSTALLED_ON_SERVER, () -> validate(false, unknownTool, Map.of()));
        // Only the call_variants tool carries version 2.0, and ALGOS_JSON installs it at 2.0, so
        // 2.1 mismatches.
        String otherVersion = putWorkflow("other-version.cpw", WORKFLOW_XML.replace("version=\"2.0\"", "version=\"2.1\""), S3);
        assertFails(WRONG_ALGO_VERSION, () -> validate(false, otherVersion, Map.of()));
    }

    @Test
    void parametersAndDeleteFoldersMustBeKnownToTheWorkflow() throws Exception {
        // Threads is neither an input nor a parameter of WORKFLOW_XML.
        assertFails(UNKNOWN_WORKFLOW_INPUT_OR_PARAMETER, () -> validate(false, WORKFLOW, Map.of("Threads", List.of("4"))));
        // The name is accepted because it starts with the workflow's prefix Option: (with a
        // trailing space).
        validate(false, WORKFLOW, Map.of("Option: threads", List.of("4")));
        JobValidator validator = jobValidator(false);
        assertFails(UNKNOWN_DELETE_FOLDER, () -> validator.validate(jobRequest("j", WORKFLOW, Map.of(), List.of("/logs"))));
        // The braces mark the folder as parameterized, even though it lies under the output folder
        // results.
        assertFails(DELETE_FOLDER_IS_PARAMETERIZED, () -> validator.validate(jobRequest("j", WORKFLOW, Map.of(), List.of("/results/{sample}"))));
        // The delete folder results/ is accepted against the output folder results, without a
        // leading slash and with a trailing one.
        validator.validate(jobRequest("j", WORKFLOW, Map.of(), List.of("results/")));
    }

    private static void validate(boolean signingRequired, String workflowUrl, Map<String, List<String>> parameters) throws Exception {
        jobValidator(signingRequired).validate(jobRequest("job", workflowUrl, parameters, List.of()));
    }
}
