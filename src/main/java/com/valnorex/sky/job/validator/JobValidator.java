/*
 * Validates a job submission and throws ValidationErrorException with a status code at the first
 * rule broken. validate first runs cheap checks on the request and parses the raw JSON into a job
 * definition. It then checks the destination URL and loads the workflow description from the
 * workflow URL. Next come the workflow version, the parameter names and values, and the delete
 * folders, and last the installed tools. Parameter and folder checks compare the job against the
 * names and folders the loaded workflow declares; several helpers are static and take the
 * definition, workflow and settings as arguments.
 */
package com.valnorex.sky.job.validator;

import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.job.validator.exceptions.InternalValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationStatusCode;
import com.valnorex.sky.job.validator.model.JobSubmitRequest;
import com.valnorex.sky.job.validator.model.ServerCommandRefLoaded;
import com.valnorex.sky.services.job.manager.GceConfigurationException;
import com.valnorex.sky.services.job.manager.ports.settings.SettingsPort;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobValidator {
    /**
     * Compared with String.length, so a tag of 256 UTF-16 characters passes and one of 257 fails.
     */
    public static final int MAX_JOB_TAG_LENGTH = 256;
    private final WorkflowDescriptionLoader workflowDescriptionLoader;
    private final ObjectMapper objectMapper;
    /**
     * Settings source consulted for the signing policy on S3 URLs.
     */
    private final SettingsPort policyProvider;
    private InstalledAlgoValidator installedAlgoValidator;

    /**
     * Decides whether a job parameter name is one the workflow declares. Exact names and name
     * prefixes are kept in sorted sets, so error messages list them in sorted order.
     */
    static class InputAndParameterNameValidator {
        private final SortedSet<String> inputsOrParameters;
        private final SortedSet<String> prefixes;

        public InputAndParameterNameValidator(SortedSet<String> inputsOrParameters, SortedSet<String> prefixes) {
            this.inputsOrParameters = inputsOrParameters;
            this.prefixes = prefixes;
        }

        /**
         * A name passes on an exact match or when it starts with any prefix. For example, the
         * prefix "sample." accepts "sample.bam".
         */
        public boolean accept(String parameter) {
            return inputsOrParameters.contains(parameter) || matchesAsPrefix(parameter);
        }

        private boolean matchesAsPrefix(String parameter) {
            return prefixes.stream().filter(prefix -> parameter.startsWith(prefix)).findFirst().isPresent();
        }

        /**
         * True only when both sets are empty, in which case accept rejects every name.
         */
        public boolean isEmpty() {
            return inputsOrParameters.isEmpty() && prefixes.isEmpty();
        }

        @Override
        public String toString() {
            return "InputAndParameterNameValidator{" +
                    "inputsOrParameters=" + inputsOrParameters +
                    ", prefixes=" + prefixes +
                    '}';
        }

        public boolean hasInputsOrParameters() {
            return !inputsOrParameters.isEmpty();
        }

        public Set<String> getInputsOrParameters() {
            return inputsOrParameters;
        }

        public boolean hasPrefixes() {
            return !prefixes.isEmpty();
        }

        public Set<String> getPrefixes() {
            return prefixes;
        }
    }

    /**
     * Builds the workflow loader from the S3 client; the other constructor takes any loader.
     */
    @Autowired
    public JobValidator(AmazonS3 s3Client, ObjectMapper objectMapper, SettingsPort settingsProvider, InstalledAlgoValidator installedAlgoValidator) {
        this(new WorkflowDescriptionLoaderImpl(s3Client), objectMapper, settingsProvider, installedAlgoValidator);
    }

    public JobValidator(WorkflowDescriptionLoader workflowDescriptionLoader, ObjectMapper objectMapper, SettingsPort policyProvider, InstalledAlgoValidator installedAlgoValidator) {
        this.workflowDescriptionLoader = workflowDescriptionLoader;
        this.objectMapper = objectMapper;
        this.policyProvider = policyProvider;
        this.installedAlgoValidator = installedAlgoValidator;
    }

    public void validate(JobSubmitRequest jobData) throws ValidationErrorException {
        // A name made only of whitespace counts as missing.
        if (jobData.getJobName() == null || jobData.getJobName().trim().equals("")) {
            throw new ValidationErrorException(ValidationStatusCode.JOB_NAME_IS_EMPTY, "Job submission is missing job name.");
        }
        if (jobData.getJobDefinition() == null || jobData.getJobDefinition().getRawJson() == null || jobData.getJobDefinition().getRawJson().trim().equals("")) {
            throw new ValidationErrorException(ValidationStatusCode.JOB_DEFINITION_IS_EMPTY, "Job definition is empty.");
        }
        // A null tag is allowed; only the length of a present tag is limited.
        if (jobData.getJobTag() != null && jobData.getJobTag().length() > MAX_JOB_TAG_LENGTH) {
            throw new ValidationErrorException(ValidationStatusCode.JOB_TAG_IS_TOO_LONG, "Job tag is too long. Max length is " + MAX_JOB_TAG_LENGTH);
        }

        // Parsing comes after the emptiness check, so readValue never sees a null or blank string.
        // The workflow returned by validateJobDefinition is the one the tool check reads.
        WorkflowExecutorJobDefinition jobDefinition = validateJobDefinitionCanBeParsed(jobData);
        WorkflowDescription workflowDescription = validateJobDefinition(jobDefinition);
        installedAlgoValidator.validateInstalledAlgos(workflowDescription);
    }

    /**
     * Exposes the installed command references held by the installed algo validator, the same map
     * its checks use.
     */
    public Map<String, ServerCommandRefLoaded> getServerCommandRefsLoaded() {
        return installedAlgoValidator.getServerCommandRefLoaded();
    }

    /**
     * The destination is checked for blankness before its form is checked. The workflow is loaded
     * before the version, parameter and folder checks because all three read it.
     */
    private WorkflowDescription validateJobDefinition(WorkflowExecutorJobDefinition jobDefinition) {
        if (StringUtils.isBlank(jobDefinition.getDestinationUrl())) {
            throw new ValidationErrorException(ValidationStatusCode.DESTINATION_URL_IS_EMPTY, "There is not destination URL for the job.");
        }
        BatchValidator.validateDestinationUrlIsS3Url(jobDefinition.getDestinationUrl());

        WorkflowDescription workflowDescription = validateWorkflowDescription(jobDefinition);
        if (!BatchValidator.isValidWorkflowVersion(workflowDescription)) {
            throw new ValidationErrorException(ValidationStatusCode.WORKFLOW_VERSION_IS_NOT_SUPPORTED, "The workflow is not of a supported version: " + BatchValidator.getWorkflowVersion(workflowDescription));
        }
        validateNoUnknownInputsOrParameters(jobDefinition, workflowDescription, policyProvider);
        validateNoParameterizedDeleteFolders(jobDefinition);
        validateNoUnknownDeleteFolders(jobDefinition, workflowDescription);
        return workflowDescription;
    }

    /**
     * A missing delete folder list is treated as empty, so it passes.
     */
    private void validateNoParameterizedDeleteFolders(WorkflowExecutorJobDefinition jobDefinition) {
        List<String> deleteFolders = jobDefinition.getDeleteFolders() != null ?
                jobDefinition.getDeleteFolders() : Collections.emptyList();
        validateNoParameterizedDeleteFolders(deleteFolders);
    }

    /**
     * Any brace rejects the folder, so "/out/{sample}" fails and so does a lone "}".
     */
    static void validateNoParameterizedDeleteFolders(List<String> deleteFolders) {
        for (String deleteFolder : deleteFolders) {
            if (deleteFolder.contains("{") || deleteFolder.contains("}")) {
                throw new ValidationErrorException(ValidationStatusCode.DELETE_FOLDER_IS_PARAMETERIZED,
                        "Parameterized delete folders are not supported: " + deleteFolder);
            }
        }
    }

    private void validateNoUnknownInputsOrParameters(WorkflowExecutorJobDefinition jobDefinition, WorkflowDescription workflowDescription, SettingsPort settingsProvider) {
        validateNoUnknownInputsOrParameters("The Job uses an unknown workkflow input or parameter: ", jobDefinition, workflowDescription, settingsProvider);
    }

    /**
     * Each parameter name in the definition must be accepted by the workflow's names or prefixes.
     * The first unknown name fails with a message listing what is allowed, and an absent parameter
     * map checks nothing. For accepted names, each value that parses as a cloud data pointer goes
     * through the signing policy, except for names ending in export-destination.
     */
    static void validateNoUnknownInputsOrParameters(String errorMessageHeader, WorkflowExecutorJobDefinition jobDefinition, WorkflowDescription workflowDescription, SettingsPort settingsProvider) {
        InputAndParameterNameValidator inputAndParameterNameValidator = extractInputsAndParameters(workflowDescription);
        Optional<Map<String, List<String>>> maybeParameterToValues = jobDefinition.getParameters();
        if (maybeParameterToValues.isPresent()) {
            for (Map.Entry<String, List<String>> parameter : maybeParameterToValues.get().entrySet()) {
                String parameterName = parameter.getKey();
                if (inputAndParameterNameValidator.accept(parameterName)) {
                    for (String parameterValue : parameter.getValue()) {
                        try {
                            // Values for which parse throws IllegalArgumentException are skipped
                            // without error.
                            CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(parameterValue);
                            if (!parameterName.endsWith("export-destination")) {
                                validateResourceSignedAccess(cloudDataPointer, settingsProvider);
                            }
                        } catch (IllegalArgumentException e) {
                            //ignore
                        }
                    }
                } else {
                    String allowedParametersOrPrefixes = buildAllowedParametersOrPrefixesMessage(inputAndParameterNameValidator);
                    throw new ValidationErrorException(ValidationStatusCode.UNKNOWN_WORKFLOW_INPUT_OR_PARAMETER, errorMessageHeader + parameterName + ". " + allowedParametersOrPrefixes);
                }
            }
        }
    }

    /**
     * The && reads the settings only for S3 pointers, so other pointer kinds pass without
     * consulting the policy. An S3 pointer fails only when signing is required. A settings failure
     * becomes an InternalValidationErrorException rather than a validation error.
     */
    public static void validateResourceSignedAccess(CloudDataPointer cloudDataPointer, SettingsPort settingsProvider) {
        try {
            if (cloudDataPointer instanceof S3DataPointer && settingsProvider.isSigningRequired()) {
                throw new ValidationErrorException(ValidationStatusCode.S3_URI_NOT_ALLOWED_BY_POLICY, "GCE's policy does not allow submission of unsigned s3 URIs");
            }
        } catch (GceConfigurationException e) {
            throw new InternalValidationErrorException(e);
        }
    }

    /**
     * Picks the hint by what the workflow declares. With neither names nor prefixes it returns a
     * fixed sentence. With names it gives the name list, plus a prefix clause when prefixes also
     * exist. With only prefixes it gives just the prefix list.
     */
    static String buildAllowedParametersOrPrefixesMessage(InputAndParameterNameValidator inputAndParameterNameValidator) {
        if (inputAndParameterNameValidator.isEmpty()) {
            return "The workflow has no inputs or parameters";
        } else if (inputAndParameterNameValidator.hasInputsOrParameters()) {
            StringBuilder stringBuilder = new StringBuilder(mustBeOneOfString(
                    "",
                    "It must be: ",
                    "It must be one of: ",
                    inputAndParameterNameValidator.getInputsOrParameters()));
            if (inputAndParameterNameValidator.hasPrefixes()) {
                stringBuilder.append(" or it must start with the ");
                stringBuilder.append(mustBeOneOfString(
                        "",
                        " prefix: ",
                        " prefixes: ",
                        inputAndParameterNameValidator.getPrefixes()));
            }
            return stringBuilder.toString();
        } else if (inputAndParameterNameValidator.hasPrefixes()) {
            return mustBeOneOfString(
                    "",
                    "It must start with the prefix: ",
                    "It must start with the prefixes: ",
                    inputAndParameterNameValidator.getPrefixes());
        }
        throw new IllegalStateException("Could not build message for: " + inputAndParameterNameValidator);
    }

    /**
     * Chooses the text by element count. None gives noElementsText, one gives oneElementText plus
     * the element, and more give severalElementsText plus the elements joined by commas, with "or"
     * before the last.
     */
    static String mustBeOneOfString(String noElementsText, String oneElementText, String severalElementsText,
                                    Collection<String> elements) {
        switch (elements.size()) {
            case 0: {
                return noElementsText;
            }
            case 1: {
                return oneElementText + elements.iterator().next();
            }
            default: {
                StringBuilder stringBuilder = new StringBuilder();
                Iterator<String> iterator = elements.iterator();
                while (iterator.hasNext()) {
                    String element = iterator.next();
                    // Tracing {a, b, c}: a is appended bare, b gets ", " because c follows, and c
                    // gets " or " because nothing follows, giving "a, b or c".
                    if (stringBuilder.length() != 0) {
                        if (iterator.hasNext()) {
                            stringBuilder.append(", ");
                        } else {
                            stringBuilder.append(" or ");
                        }
                    }
                    stringBuilder.append(element);
                }
                return severalElementsText + stringBuilder.toString();
            }
        }
    }

    /**
     * Declared input names and parameter names go into one sorted set, so a name declared both
     * ways counts once. A workflow without inputs, parameters or prefixes contributes empty sets
     * rather than failing.
     */
    static InputAndParameterNameValidator extractInputsAndParameters(WorkflowDescription workflowDescription) {
        SortedSet<String> inputsOrParameters = new TreeSet<>(
                getInputs(workflowDescription).stream().map(input -> input.getName()).collect(Collectors.toSet()));
        getNonExportParameters(workflowDescription).forEach(parameter -> inputsOrParameters.add(parameter.getName()));
        SortedSet<String> prefixes;
        if (workflowDescription.getPrefixes() != null) {
            prefixes = new TreeSet<>(workflowDescription.getPrefixes().getPrefix());
        } else {
            // The empty sorted set is immutable, which works here because the validator only reads
            // it.
            prefixes = Collections.emptySortedSet();
        }
        return new InputAndParameterNameValidator(inputsOrParameters, prefixes);
    }

    private static List<WorkflowDescription.Parameters.Parameter> getNonExportParameters(WorkflowDescription workflowDescription) {
        WorkflowDescription.Parameters parameters = workflowDescription.getParameters();
        if (parameters == null) {
            return Collections.emptyList();
        }
        // Only the parameter named exactly "Export destination" is dropped. A job parameter with
        // that name is therefore reported unknown unless a prefix accepts it.
        return parameters.getParameter().stream().filter(p -> !p.getName().equals("Export destination")).collect(Collectors.toList());
    }

    private static List<WorkflowDescription.Inputs.Input> getInputs(WorkflowDescription workflowDescription) {
        WorkflowDescription.Inputs inputs = workflowDescription.getInputs();
        if (inputs == null) {
            return Collections.emptyList();
        }
        return inputs.getInput();
    }

    /**
     * Membership is tested against the expanded folder set, while the error message lists only the
     * declared folders. The first delete folder not found stops the check.
     */
    private void validateNoUnknownDeleteFolders(WorkflowExecutorJobDefinition jobDefinition, WorkflowDescription workflowDescription) {
        // Known folders and delete folders are both normalized to a leading slash and no trailing
        // slash, so "out/" matches a declared "/out". Assumes the workflow has an outputs section.
        Set<String> knownFolders = workflowDescription.getOutputs().getFolder().stream().
                map(f -> BatchValidator.ensureStartsWithSlashAndDoesNotEndWithSlash(f)).
                collect(Collectors.toSet());
        Set<String> expandedKnownFolders = new HashSet<>(BatchValidator.expandOutputFolders(knownFolders));
        List<String> deleteFolders = jobDefinition.getDeleteFolders() != null ? jobDefinition.getDeleteFolders() : Collections.emptyList();

        for (String deleteFolder : BatchValidator.ensureStartsWithSlashAndDoesNotEndWithSlash(deleteFolders)) {
            if (!expandedKnownFolders.contains(deleteFolder)) {
                throw new ValidationErrorException(ValidationStatusCode.UNKNOWN_DELETE_FOLDER,
                        "The folder " + deleteFolder + " is unknown for " +
                                "the job and cannot be deleted. " +
                                mustBeOneOfString(
                                        "the job has no output folders.",
                                        "Output folders to delete for the job must be: ",
                                        "Output folders to delete for the job must be one of: ",
                                        knownFolders)
                );
            }
        }
    }

    /**
     * Loads the workflow only after the signing policy accepts its URL, so a forbidden S3 URL is
     * never fetched. An IllegalArgumentException from parsing, the policy check or loading is
     * reported as INVALID_WORKFLOW_URL, with the URL and the cause.
     */
    private WorkflowDescription validateWorkflowDescription(WorkflowExecutorJobDefinition jobDefinition) {
        try {
            if (jobDefinition.getWorkflowUrl() == null) {
                throw new ValidationErrorException(ValidationStatusCode.INVALID_WORKFLOW_URL,
                        "The URL for the workflow is empty");
            }
            CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(jobDefinition.getWorkflowUrl());
            validateResourceSignedAccess(cloudDataPointer, policyProvider);
            return workflowDescriptionLoader.loadFromCPW(cloudDataPointer);
        } catch (IllegalArgumentException e) {
            throw new ValidationErrorException(ValidationStatusCode.INVALID_WORKFLOW_URL,
                    "The URL for the workflow is invalid: " + jobDefinition.getWorkflowUrl(), e);
        }
    }

    /**
     * Jackson's parse and mapping errors are IOExceptions. Malformed JSON and JSON that does not
     * fit WorkflowExecutorJobDefinition therefore both become COULD_NOT_PARSE_JOB_DEFINITION,
     * keeping the cause.
     */
    private WorkflowExecutorJobDefinition validateJobDefinitionCanBeParsed(JobSubmitRequest jobData) {
        try {
            return objectMapper.readValue(jobData.getJobDefinition().getRawJson(), WorkflowExecutorJobDefinition.class);
        } catch (IOException e) {
            throw new ValidationErrorException(ValidationStatusCode.COULD_NOT_PARSE_JOB_DEFINITION,
                    "Could not parse job definition.", e);
        }
    }
}
