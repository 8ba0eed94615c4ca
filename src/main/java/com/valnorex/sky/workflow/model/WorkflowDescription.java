/*
 * Maps the XML to objects through JAXB field binding: each section class wraps the list of its
 * repeated child elements, and element and attribute names come from the field names. Section
 * getters and attribute getters give null when the XML lacks that part, while every list getter
 * gives a list that is never null. Nothing here checks the content, so a description with no
 * sections at all unmarshals without error.
 */
package com.valnorex.sky.workflow.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The workflow description XML that a .cpw workflow file holds: the format version, the tools the
 * workflow was made with, its inputs, parameters and parameter prefixes, and its output folders.
 * Every section may be absent, and so may the version. For example:
 *
 * <pre>
 * &lt;workflowDescription version="1"&gt;
 *   &lt;createdBy&gt;&lt;toolsUsed&gt;
 *     &lt;tool classKey="align_reads" version="1.2" name="Align Reads"&gt;
 *       &lt;plugin id="aligner" version="3.0" name="Aligner"/&gt;
 *     &lt;/tool&gt;
 *   &lt;/toolsUsed&gt;&lt;/createdBy&gt;
 *   &lt;inputs&gt;&lt;input name="Reads"/&gt;&lt;/inputs&gt;
 *   &lt;parameters&gt;&lt;parameter name="Reference"/&gt;&lt;/parameters&gt;
 *   &lt;prefixes&gt;&lt;prefix&gt;Option: &lt;/prefix&gt;&lt;/prefixes&gt;
 *   &lt;outputs&gt;&lt;folder&gt;results/bam&lt;/folder&gt;&lt;/outputs&gt;
 * &lt;/workflowDescription&gt;
 * </pre>
 */
@XmlRootElement(name = "workflowDescription")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowDescription
{
    /**
     * BigInteger takes a version number of any size; the field is null when the attribute is
     * missing.
     */
    @XmlAttribute
    private BigInteger version;
    /**
     * With no XmlElement annotation each field binds to a child element of its own name, so
     * createdBy reads <createdBy>.
     */
    private CreatedBy createdBy;
    private Inputs inputs;
    private Parameters parameters;
    private Prefixes prefixes;
    private Outputs outputs;

    public BigInteger getVersion()
    {
        return version;
    }

    public CreatedBy getCreatedBy()
    {
        return createdBy;
    }

    public Inputs getInputs()
    {
        return inputs;
    }

    public Parameters getParameters()
    {
        return parameters;
    }

    public Prefixes getPrefixes()
    {
        return prefixes;
    }

    public Outputs getOutputs()
    {
        return outputs;
    }

    /**
     * An absent list gives a new ArrayList on each call, so adding to it changes nothing stored. A
     * present list is returned as is, so changes to it stick.
     */
    private static <T> List<T> orEmpty(List<T> list)
    {
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The outer class's XmlAccessorType does not carry over to nested classes, so each of them
     * repeats it to bind its private fields directly.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CreatedBy
    {
        private ToolsUsed toolsUsed;

        public ToolsUsed getToolsUsed()
        {
            return toolsUsed;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class ToolsUsed
        {
            /**
             * Named tool, so each <tool> element directly inside <toolsUsed> adds one entry, in
             * document order.
             */
            private List<Tool> tool;

            public List<Tool> getTool()
            {
                return orEmpty(tool);
            }

            /**
             * An algorithm the workflow runs, known on the server by its class key and version.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Tool
            {
                @XmlAttribute
                private String classKey;
                /**
                 * Kept as text, so 1.10 stays 1.10; the installed-algorithms entry holds its
                 * version as a double, where 1.10 reads as 1.1.
                 */
                @XmlAttribute
                private String version;
                @XmlAttribute
                private String name;
                /**
                 * A single <plugin> child, which is null when the tool has none.
                 */
                private Plugin plugin;

                public String getClassKey()
                {
                    return classKey;
                }

                public String getVersion()
                {
                    return version;
                }

                public String getName()
                {
                    return name;
                }

                public Plugin getPlugin()
                {
                    return plugin;
                }

                @XmlAccessorType(XmlAccessType.FIELD)
                public static class Plugin
                {
                    @XmlAttribute
                    private String id;
                    @XmlAttribute
                    private String version;
                    @XmlAttribute
                    private String name;

                    public String getId()
                    {
                        return id;
                    }

                    public String getVersion()
                    {
                        return version;
                    }

                    public String getName()
                    {
                        return name;
                    }
                }
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Inputs
    {
        /**
         * Named input, so each <input> element inside <inputs> is one entry; an Input carries only
         * its name attribute.
         */
        private List<Input> input;

        public List<Input> getInput()
        {
            return orEmpty(input);
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Input
        {
            @XmlAttribute
            private String name;

            public String getName()
            {
                return name;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Parameters
    {
        private List<Parameter> parameter;

        public List<Parameter> getParameter()
        {
            return orEmpty(parameter);
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Parameter
        {
            @XmlAttribute
            private String name;

            public String getName()
            {
                return name;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Prefixes
    {
        /**
         * Each entry is the text content of one <prefix> element, such as Option: in the example
         * above.
         */
        private List<String> prefix;

        public List<String> getPrefix()
        {
            return orEmpty(prefix);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Outputs
    {
        /**
         * Folders as written in the XML, such as results/bam, which has no leading slash; a
         * JobOutputReference folder keeps its leading slash, as in /results.
         */
        private List<String> folder;

        public List<String> getFolder()
        {
            return orEmpty(folder);
        }
    }
}
