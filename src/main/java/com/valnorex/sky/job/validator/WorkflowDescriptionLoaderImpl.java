/*
 * Turns a cloud pointer into a parsed workflow description. An S3 pointer is fetched through the
 * injected client, and any other pointer by opening its URL. Both streams go to the private
 * loadFromCPW, which walks the zip entries and unmarshals the description entry with a shared
 * JAXBContext. Failures leave as a ValidationErrorException whose status code tells apart S3
 * service errors, S3 client errors, unreadable streams, invalid XML and a missing entry.
 */
package com.valnorex.sky.job.validator;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.valnorex.sky.job.validator.exceptions.ValidationErrorException;
import com.valnorex.sky.job.validator.exceptions.ValidationStatusCode;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A .cpw workflow file is a zip archive that holds the workflow description as the entry
 * workflow-description.xml. It is read from S3 through the client for an s3:// pointer, and
 * straight from the URL for a signed http(s) URL.
 */
public class WorkflowDescriptionLoaderImpl implements WorkflowDescriptionLoader {
    private static final String WORKFLOW_DESCRIPTION_ENTRY = "workflow-description.xml";
    /**
     * Built once when the class loads, because a JAXBContext is thread-safe and costly to make; a
     * failure here surfaces on the first use of the class.
     */
    private static final JAXBContext JAXB_CONTEXT = createJaxbContext();
    private final AmazonS3 s3Client;

    public WorkflowDescriptionLoaderImpl(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }

    @Override
    public WorkflowDescription loadFromCPW(CloudDataPointer cloudDataPointer) {
        if (cloudDataPointer instanceof S3DataPointer) {
            S3DataPointer s3DataPointer = (S3DataPointer) cloudDataPointer;
            try (S3Object s3Object = s3Client.getObject(s3DataPointer.getBucket(), s3DataPointer.getKey())) {
                // The ValidationErrorException thrown while parsing is unchecked and passes
                // through the catches below unchanged.
                return loadFromCPW(s3Object.getObjectContent(), cloudDataPointer);
            } catch (AmazonServiceException e) {
                throw new ValidationErrorException(toStatusCode(e.getErrorCode()),
                        "Could not read the workflow " + cloudDataPointer + ": " + e.getErrorMessage(), e);
            } catch (SdkClientException e) {
                throw new ValidationErrorException(ValidationStatusCode.NO_S3_ACCESS,
                        "Could not read the workflow " + cloudDataPointer + ": " + e.getMessage(), e);
            } catch (IOException e) {
                throw couldNotLoad(cloudDataPointer, e);
            }
        }
        // Reached only for a pointer that is not an S3DataPointer, since the S3 branch always
        // returns or throws.
        try (InputStream inputStream = URI.create(cloudDataPointer.toString()).toURL().openStream()) {
            return loadFromCPW(inputStream, cloudDataPointer);
        } catch (IOException e) {
            throw couldNotLoad(cloudDataPointer, e);
        }
    }

    private static WorkflowDescription loadFromCPW(InputStream cpw, CloudDataPointer cloudDataPointer) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(cpw);
        // The first entry whose name is exactly workflow-description.xml wins; one inside a
        // folder, such as docs/workflow-description.xml, does not match.
        for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
            if (WORKFLOW_DESCRIPTION_ENTRY.equals(entry.getName())) {
                try {
                    // The zip stream now ends at this entry's data. An Unmarshaller is not
                    // thread-safe, so a new one is made for each call.
                    return (WorkflowDescription) JAXB_CONTEXT.createUnmarshaller().unmarshal(zipInputStream);
                } catch (JAXBException e) {
                    throw new ValidationErrorException(ValidationStatusCode.INVALID_WORKFLOW_DESCRIPTION,
                            "The workflow description in " + cloudDataPointer + " is invalid", e);
                }
            }
        }
        // Reached when the entries run out, which includes an empty stream.
        throw new ValidationErrorException(ValidationStatusCode.NO_WORKFLOW_DESCRIPTION_FILE,
                "The workflow " + cloudDataPointer + " holds no " + WORKFLOW_DESCRIPTION_ENTRY);
    }

    /**
     * For example, NoSuchKey gives NO_SUCH_S3_KEY, while any other code, or null, gives
     * NO_S3_ACCESS.
     */
    private static ValidationStatusCode toStatusCode(String s3ErrorCode) {
        if ("NoSuchKey".equals(s3ErrorCode)) {
            return ValidationStatusCode.NO_SUCH_S3_KEY;
        } else if ("NoSuchBucket".equals(s3ErrorCode)) {
            return ValidationStatusCode.NO_SUCH_S3_BUCKET;
        } else if ("AccessDenied".equals(s3ErrorCode)) {
            return ValidationStatusCode.S3_KEY_CANNOT_BE_ACCESSED;
        }
        return ValidationStatusCode.NO_S3_ACCESS;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw and the compiler sees
     * that the branch ends.
     */
    private static ValidationErrorException couldNotLoad(CloudDataPointer cloudDataPointer, IOException e) {
        return new ValidationErrorException(ValidationStatusCode.COULD_NOT_LOAD_WORKFLOW_DESCRIPTION,
                "Could not load the workflow description from " + cloudDataPointer, e);
    }

    private static JAXBContext createJaxbContext() {
        try {
            return JAXBContext.newInstance(WorkflowDescription.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("Could not set up reading of workflow descriptions", e);
        }
    }
}
