/*
 * Interprets a two-job batch in which job call reads an output folder of job align. It checks that
 * the reference became a dependency on align's generated id and that align records the folder it
 * must keep. It also checks that each job definition carries the batch's destination and name and
 * passes a job validator.
 */
package com.valnorex.sky.job.validator;

import static com.valnorex.sky.job.validator.TestS3.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnorex.sky.job.validator.interpreter.BatchInterpreter;
import com.valnorex.sky.job.validator.model.JobSubmitRequest;
import com.valnorex.sky.job.validator.model.RawJson;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.domain.JobSubmission;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BatchInterpreterTest {

    @Test
    void turnsOutputReferencesIntoDependenciesAndWritesJobDefinitions() throws Exception {
        BatchSubmission submission = new BatchInterpreter(MAPPER).interpret(twoJobBatch(), "user-7");
        JobSubmission align = submission.getBatchJobIdToJobSubmission().get("align");
        JobSubmission call = submission.getBatchJobIdToJobSubmission().get("call");
        // Ids are random UUIDs, so the expected set is built from align's own id.
        assertEquals(Set.of(align.getId()), call.getDependencies());
        assertEquals(Set.of(), align.getDependencies());
        // The folder keeps its leading slash, as JobOutputReference.parse gives it.
        assertEquals(Set.of("/results"), align.getRequiredOutputFoldersForDependentJobs());
        for (String definition : submission.getBatchJobIdToJobDefinition().values()) {
            JsonNode json = MAPPER.readTree(definition);
            assertEquals("s3://output/nightly", json.get("destinationUrl").asText());
            assertEquals("nightly", json.get("batchName").asText());
            jobValidator(false).validate(new JobSubmitRequest("job", new RawJson(definition), null));
        }
    }
}
