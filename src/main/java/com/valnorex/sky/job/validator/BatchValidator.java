/*
 * Checks a batch submit request before it is accepted and throws a ValidationErrorException with a
 * status code at the first rule that fails. validate runs the checks in a fixed order. It first
 * copies the request into a DetailedBatch and checks the job references that batch reports between
 * jobs. It then loads one workflow description per batch job ID and uses those descriptions in the
 * later checks on inputs, parameters, output folder references and delete folders. The remaining
 * checks read only the request itself: name, tag and description lengths, the S3 destination URL,
 * and whether each batch job ID can be used as an S3 folder name.
 */
package com.valnorex.sky.job.validator;

import static com.valnorex.sky.job.validator.exceptions.ValidationStatusCode.*;

import com.amazonaws.services.s3.AmazonS3;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.model.BatchJobDefinitionSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchJobSubmitRequest;
import com.valnorex.sky.job.validator.model.BatchSubmitRequest;
import com.valnorex.sky.services.job.manager.domain.JobOutputReference;
import com.valnorex.sky.services.job.manager.ports.settings.SettingsPort;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-request state: the loader, settings port and algorithm validator are set once in
 * the constructor, and every check works on the request passed in.
 */
@Component
public class BatchValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(BatchValidator.class);
	public static final String BATCH_TEMPLATE_VERSION_1 = "1";
	public static final  int MAX_JOB_NAME_LENGTH = 256;
	public static final int MAX_BATCH_DESCRIPTION_LENGTH = 256;
	public static final int MAX_BATCH_TAG_LENGTH = 256;
	public static final int MAX_BATCH_JOB_ID_LENGTH = 256;
	public static final int PRODUCT_API_MAJOR_VERSION = 20;
	private static final int DEFAULT_WORKFLOW_DESCRIPTION_VERSION = 1;
	public static final int SUPPORTED_WORKFLOW_DESCRIPTION_VERSION = 1;
	/**
	 * Each entry is a single-character string, and any batch job ID containing one of them is
	 * rejected by validateBatchJobIdIsValidS3FolderName.
	 */
	public static final Set<String> S3_FOLDER_CHARACTERS_TO_AVOID = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("\\", "{", "^", "}", "%", "`", "]", "\"", ">", "[", "~", "<", "#", "|")));
	
	private WorkflowDescriptionLoader workflowDescriptionLoader;
	private final SettingsPort settingsProvider;
	private InstalledAlgoValidator installedAlgoValidator;

	/**
	 * One edge in a dependency path: batch job batchJobId uses the output of another job through
	 * parameterName. A list of these forms the path printed when a cycle is found.
	 */
	private static class ParameterAndJobReference {
		private final String batchJobId;
		private final String parameterName;
		private final JobOutputReference jobOutputReference;

		public ParameterAndJobReference(String batchJobId, String parameterName, JobOutputReference jobOutputReference) {
			this.batchJobId = batchJobId;
			this.parameterName = parameterName;
			this.jobOutputReference = jobOutputReference;
		}

		public String getBatchJobId() {
			return batchJobId;
		}

		public String getParameterName() {
			return parameterName;
		}

		public JobOutputReference getJobOutputReference() {
			return jobOutputReference;
		}
		@Override
		public String toString() {
			// Gives one line of the cyclic-dependency message; buildStringList joins these lines
			// with newlines.
			return "Batch Job ID " + batchJobId + " has parameter " + parameterName + " which refers to Batch Job ID " + jobOutputReference.getBatchJobId() + " and output folder " + jobOutputReference.getOutputFolder();
		}
	}



	/**
	 * Takes the workflow loader directly, so a caller can supply its own WorkflowDescriptionLoader
	 * instead of the S3-backed one.
	 */
	public BatchValidator(WorkflowDescriptionLoader workflowDescriptionLoader, SettingsPort settingsProvider, InstalledAlgoValidator installedAlgoValidator) {
		this.workflowDescriptionLoader = workflowDescriptionLoader;
		this.settingsProvider = settingsProvider;
		this.installedAlgoValidator = installedAlgoValidator;
	}

	/**
	 * The constructor Spring injects; it wraps the S3 client in a WorkflowDescriptionLoaderImpl
	 * and delegates.
	 */
	@Autowired
	public BatchValidator(AmazonS3 s3Client, SettingsPort settingsProvider, InstalledAlgoValidator installedAlgoValidator) {
		this(new WorkflowDescriptionLoaderImpl(s3Client), settingsProvider, installedAlgoValidator);
	}

	
	/**
	 * The order matters: unknown job references must be rejected before the cycle check and the
	 * output folder check, which look up referenced IDs in maps that would return null for an
	 * unknown ID. Workflow descriptions must be loaded before every check that reads them.
	 */
	public void validate(BatchSubmitRequest batchSubmitRequest) {
		validateTemplateVersion(batchSubmitRequest);
		DetailedBatch batch = buildBatchSpecification(batchSubmitRequest);
		validateNoUnknownJobReferences(batch);
		validateNoCyclicJobDependencies(batch);
		
		Map<String, WorkflowDescription> jobIdToWorkflowDescription = loadWorkflowDescriptionsForJobs(batch);

		validateInstalledAlgos(jobIdToWorkflowDescription);
		
		validateNoUnknownInputsOrParameters(batchSubmitRequest, jobIdToWorkflowDescription);
		validateNoParameterizedJobOutputReferences(batch);
		validateNoUnknownJobOutputFolderReferences(batch, jobIdToWorkflowDescription);
		validateNoParameterizedDeleteFolders(batchSubmitRequest);
		validateNoUnknownJobDeleteFolders(batchSubmitRequest, jobIdToWorkflowDescription);
		validateJobnameLength(batchSubmitRequest);
		validateDestinationUrlIsS3Url(batchSubmitRequest);
		validateDescriptionLength(batchSubmitRequest);
		validateMaxTagLength(batchSubmitRequest);
		validateBatchJobIdsCanBeUsedAsS3Folders(batchSubmitRequest);
	}

	/**
	 * Runs once per batch job, so a workflow shared by several jobs is checked once for each job
	 * that uses it.
	 */
	private void validateInstalledAlgos(Map<String, WorkflowDescription> jobIdToWorkflowDescription) {
		for (WorkflowDescription workflowDescription : jobIdToWorkflowDescription.values()) {
			installedAlgoValidator.validateInstalledAlgos(workflowDescription);
		}
	}

	private void validateNoParameterizedDeleteFolders(BatchSubmitRequest batchSubmitRequest) {
		batchSubmitRequest.getJobs().forEach((batchJobId, jobSubmitRequest) -> {
			// A job definition without delete folders is treated as an empty list rather than
			// passed on as null.
			List<String> deleteFolders = Optional.ofNullable(jobSubmitRequest.getJobDefinition().getDeleteFolders()).orElse(Collections.emptyList());
			JobValidator.validateNoParameterizedDeleteFolders(deleteFolders);
		});
		
	}

	/**
	 * Rejects any job output reference whose folder holds a brace. Such a folder could never match
	 * the literal folder set checked later.
	 */
	private void validateNoParameterizedJobOutputReferences(DetailedBatch batch) {
		batch.getBatchJobIdToSpecifications().forEach((batchJobId, batchJob) -> {
			Map<String, List<JobOutputReference>> parameterNameToJobReferences = batchJob.getParameterNameToJobReferences();
			parameterNameToJobReferences.forEach((parameterName, jobReferences) -> {
				for (JobOutputReference jobReference : jobReferences) {
					if (isParameterizedOutputFolder(jobReference.getOutputFolder())) {
						
						throw new ValidationErrorException(PARAMETERIZED_OUTPUT_FOLDER_NOT_SUPPORTED, "Parameterized output folder references are not supported. Parameter " + parameterName + " for job " + batchJobId + " has a parameterized reference to " + jobReference.getBatchJobId() + ": " + jobReference.getOutputFolder());
					}
				}
			});
		});
		
	}

	private boolean isParameterizedOutputFolder(String folder) {
		// A single opening or closing brace anywhere is enough. For example "/out/{x}" and
		// "/out/}" both count as parameterized.
		return folder.contains("{") || folder.contains("}");
	}

	private static void validateBatchJobIdsCanBeUsedAsS3Folders(BatchSubmitRequest batchSubmitRequest) {
		for (String batchJobId : batchSubmitRequest.getJobs().keySet()) {
			validateBatchJobIdIsValidS3FolderName(batchJobId);
		}
	}

	/**
	 * Checks run in order: null, then length, then blank after trim, then the listed characters,
	 * then each char. Example: an ID of 257 characters fails on length before its contents are
	 * looked at.
	 */
	private static void validateBatchJobIdIsValidS3FolderName(String batchJobId) {
		if (batchJobId == null) {
			throw new ValidationErrorException(BATCH_JOB_ID_IS_NULL, "A Batch Job ID is null");
		}
		if (batchJobId.length() > MAX_BATCH_JOB_ID_LENGTH) {
			throw new ValidationErrorException(BATCH_JOB_ID_TOO_LONG, "Batch Job ID is too long, length=" + batchJobId.length() + ". Max length is " + MAX_BATCH_JOB_ID_LENGTH);
		}
		if (batchJobId.trim().equals("")) {
			throw new ValidationErrorException(BATCH_JOB_ID_IS_EMPTY, "A Batch Job ID is empty");
		}
		for (String characterToAvoid : S3_FOLDER_CHARACTERS_TO_AVOID) {
			if (batchJobId.contains(characterToAvoid)) {
				throw new ValidationErrorException(INVALID_BATCH_JOB_ID, "Batch Job ID " + batchJobId + " contains an illegal character: " + characterToAvoid);
			}
		}
		// Rejects chars 0x00–0x1F, 0x7F and 0x80–0xFF. Other chars, including those above 0xFF,
		// pass this loop.
		for (int i = 0; i < batchJobId.length(); i++) {
			if (isNonPrintableASCIICharacter(batchJobId.charAt(i)) || isAsciiControlCharacter(batchJobId.charAt(i))) {
				throw new ValidationErrorException(INVALID_BATCH_JOB_ID, "Batch Job ID " + batchJobId + " contains an illegal character: " + batchJobId.charAt(i));
			}
		}
	}
	
	private static boolean isAsciiControlCharacter(char c) {
		return c <= 0x1F || c == 0x7F;
	}
	private static boolean isNonPrintableASCIICharacter(char c) {
		//@formatter:off
		return
				0x80 <= c
				&&
				c <= 0xFF
		;
		//@formatter:on
	}

	/**
	 * A null tag counts as length 0 at both levels.
	 */
	private static void validateMaxTagLength(BatchSubmitRequest batchSubmitRequest) {
		int batchTagLength = batchSubmitRequest.getTag() != null ? batchSubmitRequest.getTag().length() : 0;
		if (batchTagLength > MAX_BATCH_TAG_LENGTH) {
			throw new ValidationErrorException(BATCH_TAG_IS_TOO_LONG, "Length of tag for batch is too long. Max length is: " + MAX_BATCH_TAG_LENGTH);
		}
		// A non-empty batch tag adds one extra character to each job's total. Example: with a
		// batch tag of 10 characters the base is 11, so a job tag of 245 gives 256 and passes,
		// while 246 gives 257 and fails.
		int lengthFromBatchTag = (batchTagLength != 0) ? batchTagLength + 1 : batchTagLength;
		
		batchSubmitRequest.getJobs().forEach((jobId, batchJob) -> {
			int jobTagLength = batchJob.getJobTag() != null ? batchJob.getJobTag().length() : 0;
			int totalTagLength = lengthFromBatchTag + jobTagLength;
			if (totalTagLength > MAX_BATCH_TAG_LENGTH) {
				throw new ValidationErrorException(TOTAL_LENGTH_OF_BATCH_TAG_AND_JOB_TAG_TOO_LONG, "Total length of batch tag and job tag is too long: " + totalTagLength + ". Max total length is " + MAX_BATCH_TAG_LENGTH);
			}
		});
	}

	private static void validateDescriptionLength(BatchSubmitRequest batchSubmitRequest) {
		if (batchSubmitRequest.getBatchDescription().length() > MAX_BATCH_DESCRIPTION_LENGTH) {
			throw new ValidationErrorException(BATCH_DESCRIPTION_IS_TOO_LONG, "Batch description is too long. Max length is: " + MAX_BATCH_DESCRIPTION_LENGTH);
		}

	}


	/**
	 * Only the batch-level destination URL is checked; jobs carry no destination of their own
	 * here.
	 */
	private static void validateDestinationUrlIsS3Url(BatchSubmitRequest batchSubmitRequest) {
		validateDestinationUrlIsS3Url(batchSubmitRequest.getDestinationUrl());
	}
	/**
	 * A URL the parser rejects with IllegalArgumentException is reported as
	 * INVALID_S3_DESTINATION. A URL that parses to any pointer type other than S3DataPointer is
	 * reported as DESTINATION_IS_NOT_AN_S3_URL.
	 */
	static void validateDestinationUrlIsS3Url(String url) {
		try {
			CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(url);
			if (!(cloudDataPointer instanceof S3DataPointer)) {
				throw new ValidationErrorException(DESTINATION_IS_NOT_AN_S3_URL, "Destination URL is not an S3 url: " + url);
			}
		} catch (IllegalArgumentException e) {
			throw new ValidationErrorException(INVALID_S3_DESTINATION,"Invalid S3 destination: " + url, e);
		}
	}


	private static void validateJobnameLength(BatchSubmitRequest batchSubmitRequest) {
		batchSubmitRequest.getJobs().forEach((batchJobId, batchJob) -> {
			if (batchJob.getJobName().length() > MAX_JOB_NAME_LENGTH) {
				throw new ValidationErrorException(BATCH_JOB_NAME_TOO_LONG, "the job name of Batch Job ID " + batchJobId + " is too long. Max length is " + MAX_JOB_NAME_LENGTH);
			}
		});
	}

	/**
	 * Needs a description for every batch job ID; loadWorkflowDescriptionsForJobs adds one for
	 * each job or throws.
	 */
	private static void validateNoUnknownJobDeleteFolders(BatchSubmitRequest batchSubmitRequest, Map<String, WorkflowDescription> batchJobIdToWorkflowDescription) {
		batchSubmitRequest.getJobs().forEach((batchJobId, batchJob) -> {
			
			WorkflowDescription workflowDescription = batchJobIdToWorkflowDescription.get(batchJobId);
			// Output folders are normalized to a leading slash and no trailing slash, then
			// expanded with all their parents. Example: output "out/a/" becomes "/out/a" and
			// allows deleting "/", "/out" and "/out/a", so a delete folder "out" passes once
			// normalized to "/out".
			Set<String> knownFolders = workflowDescription.getOutputs().getFolder().stream().map(f -> ensureStartsWithSlashAndDoesNotEndWithSlash(f)).collect(Collectors.toSet());
			Set<String> expandedKnownFolders = new HashSet<>(expandOutputFolders(knownFolders));
			Set<String> deleteFolders = getDeleteFolders(batchJob);
			for (String deleteFolder : deleteFolders) {
				if(!expandedKnownFolders.contains(deleteFolder)) {
					// The message lists the unexpanded output folders, so it names the declared
					// folders rather than every allowed parent.
					throw new ValidationErrorException(UNKNOWN_DELETE_FOLDER,"The folder " + deleteFolder + " is unknown for Batch Job ID " + batchJobId + " and cannot be deleted. " + JobValidator.mustBeOneOfString("the job has no output folders.", "Output folders to delete for the job must be: ", "Output folders to delete for the job must be one of: ", knownFolders));
				}
			}
		});
	}

	private void validateNoUnknownInputsOrParameters(BatchSubmitRequest batchSubmitRequest, Map<String, WorkflowDescription> jobIdToWorkflowDescription) {
		batchSubmitRequest.getJobs().forEach((batchJobId, batchJob) -> {
			WorkflowDescription workflowDescription = jobIdToWorkflowDescription.get(batchJobId);
			BatchJobDefinitionSubmitRequest jobDefinition = batchJob.getJobDefinition();
			// The job definition passed on uses the batch-level destination URL, because a batch
			// job definition has none of its own.
			JobValidator.validateNoUnknownInputsOrParameters("The Batch Job ID " + batchJobId + " uses an unknown workflow input or parameter: ", new WorkflowExecutorJobDefinition(jobDefinition.getWorkflowUrl(), jobDefinition.getParameters(), batchSubmitRequest.getDestinationUrl(), jobDefinition.getDeleteFolders()), workflowDescription, settingsProvider);
		});
	}

	private static Set<String> getDeleteFolders(BatchJobSubmitRequest batchJob) {
		List<String> deleteFolders = batchJob.getJobDefinition().getDeleteFolders(); // a missing declaration is treated as no folders to delete
		return ensureStartsWithSlashAndDoesNotEndWithSlash(deleteFolders != null ? deleteFolders : Collections.emptySet());
	}
	
	/**
	 * Collects into a set, so folders that normalize to the same path, such as "a" and "/a/",
	 * become one entry.
	 */
	static Set<String> ensureStartsWithSlashAndDoesNotEndWithSlash(Collection<String> elements) {
		return elements.stream().map(element -> ensureStartsWithSlashAndDoesNotEndWithSlash(element)).collect(Collectors.toSet());
	}
	static String ensureStartsWithSlashAndDoesNotEndWithSlash(String element) {
		return ensureDoesNotEndWithSlash(ensureStartsWithSlash(element));
	}
	private static String ensureStartsWithSlash(String element) {
		// An empty string becomes "/", which ensureDoesNotEndWithSlash then keeps as the root.
		return element.startsWith("/") ? element : "/" + element;
	}
	/**
	 * Removes at most one trailing slash and keeps the root as is. Example: "/a//" becomes "/a/",
	 * and "/" stays "/".
	 */
	private static String ensureDoesNotEndWithSlash(String element) {
		//Assuming element is not null
		if (!"/".equals(element) && element.endsWith("/")) {
			return element.substring(0, element.length() - 1);
		} else {
			return element;
		}
	}
	
	
	/**
	 * Expects the referenced job to exist in the description map; validateNoUnknownJobReferences
	 * has already ruled out unknown IDs.
	 */
	private static void validateNoUnknownJobOutputFolderReferences(DetailedBatch batchSpecification, Map<String, WorkflowDescription> batchJobIdToWorkflowDescription) {
		batchSpecification.getBatchJobIdToSpecifications().forEach((batchJobId, jobSpecification) -> {
			jobSpecification.getParameterNameToJobReferences().forEach((parameter, jobOutputReferences) -> {
				for (JobOutputReference jobOutputReference : jobOutputReferences) {
					WorkflowDescription workflowDescription = batchJobIdToWorkflowDescription.get(jobOutputReference.getBatchJobId());
					Set<String> outputFolders = expandOutputFolders(ensureStartsWithSlashAndDoesNotEndWithSlash(workflowDescription.getOutputs().getFolder()));
					// The reference's folder is compared as given, not normalized, so it only
					// matches if it already starts with a slash and has no trailing slash.
					if (!outputFolders.contains(jobOutputReference.getOutputFolder())) {
						throw new ValidationErrorException(UNKNOWN_JOB_OUTPUT,"Batch Job ID " + batchJobId + " refers to unknown output from batch Job ID " + jobOutputReference.getBatchJobId() + " for parameter " + parameter + ". " + JobValidator.mustBeOneOfString(jobOutputReference.getBatchJobId()+ " has no output folders", jobOutputReference.getBatchJobId() + " has the following output folder: ", jobOutputReference.getBatchJobId() + " has the following output folders: ", outputFolders));
					}
				}
			});
		});
	}


	/**
	 * Takes a set of output folders and translates it into a new set of output
	 * folders by adding all parent folders of each element in the set. For
	 * example "/output/folder/a" will be translated into the following output
	 * folders "/output/folder/a", "/output/folder", "/output" and "/".
	 */
	static Set<String> expandOutputFolders(Collection<String> outputFolders) {
		Set<String> expandedOutputFolders = new HashSet<>();
		for (String outputFolder : outputFolders) {
			expandedOutputFolders.addAll(expandOutputFolder(outputFolder));
		}
		return expandedOutputFolders;
	}

	/**
	 * The root always appears in the result. Example: "/out/a" loses its leading slash, splits
	 * into "out" and "a", and yields "/", "/out" and "/out/a".
	 */
	private static Set<String> expandOutputFolder(String outputFolder) {
		Set<String> expandedOutputFolders = new HashSet<>();
		if ("/".equals(outputFolder)) {
			expandedOutputFolders.add(outputFolder);
		} else {
			// strip a leading '/' before splitting into parts
			String analyzeOutputFolder = (outputFolder.startsWith("/")) ? outputFolder.substring(1) : outputFolder;

			expandedOutputFolders.add("/");
			String parts[] = analyzeOutputFolder.split("/");
			StringBuilder stringBuilder = new StringBuilder();
			for (String part : parts) {
				stringBuilder.append('/');
				stringBuilder.append(part);
				expandedOutputFolders.add(stringBuilder.toString());
			}
		}
		return expandedOutputFolders;
	}

	private static void validateTemplateVersion(BatchSubmitRequest batchSubmitRequest) {
		// A null version is turned into "" so both null and empty report NO_TEMPLATE_VERSION.
		// Anything other than exactly "1", such as " 1", is rejected as unsupported.
		String templateVersion = nullToEmpty(batchSubmitRequest.getBatchTemplateVersion());
		if ("".equals(templateVersion)) {
			throw new ValidationErrorException(NO_TEMPLATE_VERSION,"Template version not specified");
		}
		if (!templateVersion.equals(BATCH_TEMPLATE_VERSION_1)) {
			throw new ValidationErrorException(TEMPLATE_NOT_SUPPORTED, "Unsupported template version: " + templateVersion);
		}
	}



	/**
	 * Starts a depth-first walk from every job, so cycles not reachable from one particular job
	 * are still found.
	 */
	private static void validateNoCyclicJobDependencies(DetailedBatch batch) {
		for (String batchJobId : batch.getBatchJobIdToSpecifications().keySet()) {
			validateNoCyclicJobDependencies(batchJobId, batch, new HashSet<>(), new ArrayList<>());
		}
	}

	/**
	 * alreadyVisited holds the job IDs on the current path only. Each branch gets its own copy, so
	 * a shared dependency reached by two routes is not a cycle. Example: A→B, A→C, B→D and C→D all
	 * pass. Only an ID that recurs on one path fails, as in A→B→A or a job that refers to itself.
	 */
	private static void validateNoCyclicJobDependencies(String batchJobId, DetailedBatch batch, Set<String> alreadyVisited, List<ParameterAndJobReference> referencePath) {
		if (alreadyVisited.add(batchJobId) == false) {
			throw new ValidationErrorException(CYCLIC_JOB_DEPENDENCY,"Cyclic batch job dependency found for Batch Job ID " + batchJobId + ". It is references through:\n" + buildStringList(referencePath));
		}
		DetailedBatchJob jobSpecification = batch.getBatchJobIdToSpecifications().get(batchJobId);
		jobSpecification.getParameterNameToJobReferences().forEach((parameterName, jobReferences) -> {
			for (JobOutputReference jobOutputReference : jobReferences) {
				// The visited set and reference path are copied for each edge, so sibling branches
				// never see each other's entries.
				validateNoCyclicJobDependencies(jobOutputReference.getBatchJobId(), batch, new HashSet<>(alreadyVisited), addToReferencePath(referencePath, batchJobId, parameterName, jobOutputReference));
			
			}
		});

	}

	/**
	 * Each workflow URL is parsed and its signed access checked before anything is loaded. An
	 * IllegalArgumentException from these steps is reported as INVALID_WORKFLOW_URL for that job.
	 * Loaded descriptions are cached by the parsed pointer, so jobs whose pointers are equal share
	 * one load and one description object.
	 */
	private Map<String, WorkflowDescription> loadWorkflowDescriptionsForJobs(DetailedBatch batch) {
		Map<String, WorkflowDescription> jobIdToWorkflowDescription = new HashMap<>();
		Map<CloudDataPointer, WorkflowDescription> uriToWorkflowDescription = new HashMap<>();
		batch.getBatchJobIdToSpecifications().forEach((batchJobId, batchJobSpecification) -> {
			String workflowUrl = batchJobSpecification.getWorkflowUrl();
			try {
			CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(workflowUrl);
			JobValidator.validateResourceSignedAccess(cloudDataPointer, settingsProvider);
			
			// The following computeIfAbsent doesn't use the batchJobId, so a workflow shared by several jobs is loaded once
			WorkflowDescription workflowDescription = uriToWorkflowDescription.computeIfAbsent(cloudDataPointer, k -> workflowDescriptionLoader.loadFromCPW(cloudDataPointer));
			
			// The version is checked per job even on a cache hit, so the error names each job that
			// uses an unsupported workflow.
			validateWorkflowVersion(workflowDescription, batchJobId);
			jobIdToWorkflowDescription.put(batchJobId, workflowDescription);
			} catch (IllegalArgumentException e) {
				throw new ValidationErrorException(INVALID_WORKFLOW_URL,"The URL for the workflow for Batch Job ID " + batchJobId + " is invalid: " + workflowUrl, e);
			}
		});
		return jobIdToWorkflowDescription;
	}

	private void validateWorkflowVersion(WorkflowDescription workflowDescription, String batchJobId) {
		if (!isValidWorkflowVersion(workflowDescription)) {
			throw new ValidationErrorException(WORKFLOW_VERSION_IS_NOT_SUPPORTED,"The workflow for batch job " + batchJobId + " is not of a supported version: " + workflowDescription.getVersion());
		}
	}

	static boolean isValidWorkflowVersion(WorkflowDescription workflowDescription) {
		int workflowVersion = getWorkflowVersion(workflowDescription);
		return workflowVersion == SUPPORTED_WORKFLOW_DESCRIPTION_VERSION;
	}

	/**
	 * A missing version counts as version 1. Example: no version gives 1 and is accepted, while
	 * version 2 is rejected by isValidWorkflowVersion.
	 */
	static int getWorkflowVersion(WorkflowDescription workflowDescription) {
		BigInteger optionalVersion = workflowDescription.getVersion();
		if (optionalVersion == null) {
			return DEFAULT_WORKFLOW_DESCRIPTION_VERSION;
		} else {
			return optionalVersion.intValue();
		}
	}


	/**
	 * Puts newlines only between entries, so the message has no trailing newline and an empty path
	 * gives an empty string.
	 */
	private static String buildStringList(List<ParameterAndJobReference> referencePath) {
		StringBuilder stringBuilder = new StringBuilder();
		for (ParameterAndJobReference parameterAndJobReference : referencePath) {
			if(stringBuilder.length() != 0) {
				stringBuilder.append("\n");
			}
			stringBuilder.append(parameterAndJobReference.toString());

		}
		return stringBuilder.toString();
	}

	/**
	 * Returns a new list and leaves the caller's path unchanged, which keeps paths in separate
	 * recursion branches apart.
	 */
	private static List<ParameterAndJobReference> addToReferencePath(List<ParameterAndJobReference> referencePath, String jobId, String parameterName, JobOutputReference jobOutputReference) {
		List<ParameterAndJobReference> newReferencePath = new ArrayList<>(referencePath);
		newReferencePath.add(new ParameterAndJobReference(jobId, parameterName, jobOutputReference));
		return newReferencePath;
	}

	private static void validateNoUnknownJobReferences(DetailedBatch batch) {
		// The key set of the batch's own job map; a reference must name a job in the same batch.
		Set<String> knownJobIds = batch.getBatchJobIdToSpecifications().keySet();
		batch.getBatchJobIdToSpecifications().forEach((batchJobId, jobSpecification) -> {
			jobSpecification.getParameterNameToJobReferences().forEach((parameter, jobReferences) -> {
				for (JobOutputReference jobOutputReference : jobReferences) {
					if (!knownJobIds.contains(jobOutputReference.getBatchJobId())) {
						throw new ValidationErrorException(UNKNOWN_JOB_ID_REFERENCED,"Batch Job ID " + batchJobId + " refers to an unknown job: " + jobOutputReference.getBatchJobId());
					}
				}
			});
		});

	}

	/**
	 * Copies batch-level fields into a new DetailedBatch, then adds a DetailedBatchJob for each
	 * job. A null or empty job map fails here, before any other job-level check.
	 */
	private static DetailedBatch buildBatchSpecification(BatchSubmitRequest batchSubmitRequest) {
		DetailedBatch batchSpecification = new DetailedBatch();
		batchSpecification.setDescription(batchSubmitRequest.getBatchDescription());
		batchSpecification.setFailureStrategy(batchSubmitRequest.getFailureStrategy());
		batchSpecification.setPriority(batchSubmitRequest.getBatchPriority());
		batchSpecification.setDestinationUrl(batchSubmitRequest.getDestinationUrl());
		batchSpecification.setTags(batchSubmitRequest.getTag());
		Map<String, BatchJobSubmitRequest> jobs = batchSubmitRequest.getJobs();
		if (jobs == null || jobs.isEmpty()) {
			throw new ValidationErrorException(BATCH_CONTAINS_NO_JOBS, "No jobs are specified in the batch");
		} else {
			jobs.forEach((id, job) -> batchSpecification.addJob(id, buildBatchJobSpecification(job)));
		}
		return batchSpecification;
	}

	/**
	 * Copies name, tag and the definition's workflow URL, parameters and delete folders; the job
	 * definition is dereferenced without a null check.
	 */
	private static DetailedBatchJob buildBatchJobSpecification(BatchJobSubmitRequest job) {
		DetailedBatchJob jobSpecification = new DetailedBatchJob();
		jobSpecification.setJobName(job.getJobName());
		jobSpecification.setJobTag(job.getJobTag());
		BatchJobDefinitionSubmitRequest jobDefinition = job.getJobDefinition();
		jobSpecification.setWorkflowUrl(jobDefinition.getWorkflowUrl());
		jobSpecification.setParameters(jobDefinition.getParameters());
		jobSpecification.setDeleteFolders(jobDefinition.getDeleteFolders());
		return jobSpecification;
	}

	private static String nullToEmpty(String str) {
		return (str == null) ? "" : str;
	}

}
