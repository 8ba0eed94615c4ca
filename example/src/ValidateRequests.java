/*
 * Wires a Spring context by hand, registering an S3 client, an ObjectMapper and a SettingsPort
 * before scanning the validator package, so the scanned components can be built with those beans.
 * It then prints the installed algorithms and goes through the files given as arguments. A JSON
 * document that has batchTemplateVersion is validated as a batch and then interpreted into jobs;
 * any other document is validated as a single job request. A ValidationErrorException is printed
 * and the loop moves on to the next file, while any other exception ends the run.
 */
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.BatchValidator;
import com.valnorex.sky.job.validator.JobValidator;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.interpreter.BatchInterpreter;
import com.valnorex.sky.job.validator.model.BatchSubmitRequest;
import com.valnorex.sky.job.validator.model.JobSubmitRequest;
import com.valnorex.sky.services.job.manager.domain.BatchSubmission;
import com.valnorex.sky.services.job.manager.ports.settings.SettingsPort;

import java.io.File;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * Does the job manager service's part: creates the validators through Spring with an S3 client
 * pointed at the S3 stand-in, then validates each request file named on the command line and
 * interprets each valid batch. Settings (system properties): example.s3.endpoint and
 * example.signing_required.
 */
public class ValidateRequests {
    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The environment is read before refresh, so these settings come from system properties or
        // environment variables, with the default given in each call when a setting is unset.
        Environment settings = context.getEnvironment();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
                Map.of("jobmanager.installed_algos", "s3://config/installed-algos.json")));
        // The supplier runs when the bean is created during refresh. Path-style access puts the
        // bucket in the URL path instead of the host name, which an endpoint given as an IP
        // address and port needs.
        context.registerBean(AmazonS3.class, () -> AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(
                        settings.getProperty("example.s3.endpoint", "http://127.0.0.1:8731"), "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("example-identity", "example-credential")))
                .build());
        context.registerBean(ObjectMapper.class, () -> new ObjectMapper());
        // Read once here and captured by the lambda below, so later changes to the property are
        // not seen; a missing property gives false.
        boolean signingRequired = settings.getProperty("example.signing_required", Boolean.class, false);
        // The outer lambda supplies the bean and the inner one is the SettingsPort itself,
        // answering isSigningRequired with the captured value.
        context.registerBean(SettingsPort.class, () -> () -> signingRequired);
        context.scan("com.valnorex.sky.job.validator");
        // Refresh creates the beans, so every registration and the scan above must come before it.
        context.refresh();

        ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
        System.out.println("Installed algorithms:");
        context.getBean(JobValidator.class).getServerCommandRefsLoaded()
                .forEach((classKey, algo) -> System.out.println("  " + classKey + " " + algo.getVersion()));
        for (String file : args) {
            JsonNode request = objectMapper.readTree(new File(file));
            try {
                if (request.has("batchTemplateVersion")) {
                    BatchSubmitRequest batch = objectMapper.treeToValue(request, BatchSubmitRequest.class);
                    context.getBean(BatchValidator.class).validate(batch);
                    System.out.println(file + ": OK");
                    BatchSubmission submission = context.getBean(BatchInterpreter.class).interpret(batch, "example-user");
                    // Job ids are random UUIDs made in JobSubmission, so the printed ids and
                    // dependencies differ from run to run; each job's definition is looked up
                    // under the same batch job id key.
                    submission.getBatchJobIdToJobSubmission().forEach((batchJobId, job) -> System.out.println("  " + batchJobId
                            + " id=" + job.getId() + " dependencies=" + job.getDependencies()
                            + " requiredOutputFolders=" + job.getRequiredOutputFoldersForDependentJobs()
                            + "\n    " + submission.getBatchJobIdToJobDefinition().get(batchJobId)));
                } else {
                    context.getBean(JobValidator.class).validate(objectMapper.treeToValue(request, JobSubmitRequest.class));
                    System.out.println(file + ": OK");
                }
            } catch (ValidationErrorException e) {
                System.out.println(file + ": " + e.getStatusCode() + " " + e.getMessage());
            }
        }
        context.close();
    }
}
