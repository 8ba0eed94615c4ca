/*
 * Checks InstalledAlgoValidator. It loads the installed-algorithms map either from the S3 object
 * that TestS3 seeds or from a local file given as a file URI, and its constructor refuses an https
 * URL.
 */
package com.valnorex.sky.job.validator;

import static com.valnorex.sky.job.validator.TestS3.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledAlgoValidatorTest {

    @Test
    void readsInstalledAlgorithmsFromS3AndFromAFile(@TempDir Path folder) throws Exception {
        // The version comes from the ALGOS_JSON object that TestS3 put into the config bucket.
        assertEquals(1.2, jobValidator(false).getServerCommandRefsLoaded().get("align_reads").getVersion());
        Path file = Files.writeString(folder.resolve("algos.json"), "{\"trim_reads\": {\"version\": 0.9}}");
        // The file URI is passed where an s3 URL is otherwise given, together with the S3 client.
        InstalledAlgoValidator fromFile = new InstalledAlgoValidator(file.toUri().toString(), S3);
        assertEquals(Set.of("trim_reads"), fromFile.getServerCommandRefLoaded().keySet());
        assertEquals(0.9, fromFile.getServerCommandRefLoaded().get("trim_reads").getVersion());
    }

    @Test
    void refusesAnInstalledAlgorithmsUrlOfAnotherScheme() {
        // The exception comes from the constructor itself, before any getter is called.
        assertThrows(IllegalArgumentException.class, () -> new InstalledAlgoValidator("https://config.invalid/algos.json", S3));
    }
}
