/*
 * Exercises BatchValidator against the shared in-memory S3 from TestS3. Each case starts from the
 * valid two-job batch and changes one thing, so validation either passes or throws a
 * ValidationErrorException whose status code assertFails checks. The cases cover the template
 * version, an empty job map, references to another job's output (including cycles), job ids, the
 * combined tag length and the destination URL.
 */
package com.valnorex.sky.job.validator;

import static com.valnorex.sky.job.validator.TestS3.*;
import static com.valnorex.sky.job.validator.exceptions.ValidationStatusCode.*;

import com.valnorex.sky.job.validator.model.BatchJobSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchSubmitRequest;
import com.valnorex.sky.services.job.manager.domain.Job;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BatchValidatorTest {

    @Test
    void validatesAReferenceToAnotherJobsOutputAndRefusesACycle() {
        // The unchanged batch must pass first, so a failure in the next step can only come from
        // the cycle.
        batchValidator().validate(twoJobBatch());
        BatchSubmitRequest cyclic = twoJobBatch();
        // align now reads call's results while call still reads align's results, which closes a
        // two-job loop.
        cyclic.getJobs().put("align", batchJob(WORKFLOW, Map.of("Reads", List.of("job-output://call/results")), List.of()));
        assertFails(CYCLIC_JOB_DEPENDENCY, () -> batchValidator().validate(cyclic));
    }

    @Test
    void checksTemplateVersionAndJobs() {
        BatchSubmitRequest batch = twoJobBatch();
        batch.setBatchTemplateVersion(null);
        assertFails(NO_TEMPLATE_VERSION, () -> batchValidator().validate(batch));
        batch.setBatchTemplateVersion("2");
        assertFails(TEMPLATE_NOT_SUPPORTED, () -> batchValidator().validate(batch));
        batch.setBatchTemplateVersion("1");
        // An empty map is set only after the version is valid again, so the earlier version check
        // cannot mask this code.
        batch.setJobs(Map.of());
        assertFails(BATCH_CONTAINS_NO_JOBS, () -> batchValidator().validate(batch));
    }

    @Test
    void checksJobOutputReferences() {
        // No job has id sort, so the reference points at no job.
        assertFails(UNKNOWN_JOB_ID_REFERENCED, () -> validateWithCallReading("job-output://sort/results"));
        // The workflow's output folders are results and /reports/summary/, so logs names no
        // output.
        assertFails(UNKNOWN_JOB_OUTPUT, () -> validateWithCallReading("job-output://align/logs"));
        // The reference names a job but no output folder after it.
        assertFails(INVALID_JOB_OUTPUT_REFERENCE, () -> validateWithCallReading("job-output://align"));
        // The reference to reports is accepted, even though the workflow lists the folder as
        // /reports/summary/.
        validateWithCallReading("job-output://align/reports");
    }

    @Test
    void checksBatchJobIdsTagsAndDestination() {
        BatchSubmitRequest batch = twoJobBatch();
        // The job is moved unchanged to an id containing a pipe; align and the reference to it
        // stay valid.
        batch.getJobs().put("call|2", batch.getJobs().remove("call"));
        assertFails(INVALID_BATCH_JOB_ID, () -> batchValidator().validate(batch));

        BatchSubmitRequest tagged = twoJobBatch();
        tagged.setTag("t".repeat(200));
        // A 200-character batch tag with a 55-character job tag passes, while the 56-character job
        // tag below fails.
        tagged.getJobs().put("align", new BatchJobSubmitRequest("a", tagged.getJobs().get("align").getJobDefinition(), "j".repeat(55), Job.FailureStrategy.CONTINUE));
        batchValidator().validate(tagged);
        tagged.getJobs().put("align", new BatchJobSubmitRequest("a", tagged.getJobs().get("align").getJobDefinition(), "j".repeat(56), Job.FailureStrategy.CONTINUE));
        assertFails(TOTAL_LENGTH_OF_BATCH_TAG_AND_JOB_TAG_TOO_LONG, () -> batchValidator().validate(tagged));

        BatchSubmitRequest destination = twoJobBatch();
        destination.setDestinationUrl("https://example.invalid/output");
        assertFails(DESTINATION_IS_NOT_AN_S3_URL, () -> batchValidator().validate(destination));
        destination.setDestinationUrl("s3:///output");
        // The URL has the s3 scheme but an empty bucket part, so it fails with a different code
        // from the https URL.
        assertFails(INVALID_S3_DESTINATION, () -> batchValidator().validate(destination));
    }

    private static void validateWithCallReading(String reference) {
        BatchSubmitRequest batch = twoJobBatch();
        // The put replaces the call job, so the given reference is its only input.
        batch.getJobs().put("call", batchJob(WORKFLOW, Map.of("Reads", List.of(reference)), List.of()));
        batchValidator().validate(batch);
    }
}
