/*
 * Brings the ISPF client gateway configuration in line with the toolkit. If conf/toolkit/ISPF.conf
 * exists, upgrade() rewrites it line by line: it comments out the profile= line and, through
 * updateConcatenations(), points the ispmlib and sysproc concatenations at the configured toolkit
 * high level qualifier. Otherwise it extracts ISPF.conf and ISPZXENV from the binary
 * zostoolkit.zip, fills in their @AGENT_HOME@ and @HLQ@ tokens and makes ISPZXENV executable. The
 * unzip, replace and chmod tasks all come from the Ant project returned by
 * ToolkitUtil.getAntProject().
 */
package com.ibm.urbancode.zos.deploytoolkit.upgrade;

import com.ibm.urbancode.zos.deploytoolkit.ToolkitConfig;
import com.ibm.urbancode.zos.deploytoolkit.ToolkitUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Replace;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

public class ISPFGatewayConfigUpgrade implements ToolkitUpgrade
{
    private static final Logger log = Logger.getLogger(ISPFGatewayConfigUpgrade.class);
    /**
     * Ant project that creates the unzip, replace and chmod tasks in the install branch.
     */
    Project project = ToolkitUtil.getAntProject();
    
    @Override
    public boolean upgrade(ToolkitConfig config) throws Exception
    {        
        log.info("Upgrading ISPF client gateway config files.");
        File ISPFconf = new File(config.agentHome + "conf/toolkit/ISPF.conf");
        // if ISPF.conf exists, comment out the profile line and update the toolkit concatenations
        if (ISPFconf.exists())
        {
            BufferedReader reader = null;
            String line;
            StringBuffer content = new StringBuffer();

            try
            {
                reader = new BufferedReader(new FileReader(ISPFconf));
                while ((line = reader.readLine()) != null)
                {
                    // A profile= line is kept, but it gets an explanatory line above it and a "* "
                    // prefix, which turns it into a comment in the rewritten file.
                    if (line.trim().startsWith("profile="))
                    {
                        content.append("* profile data set is no longer required since 6.2.4\n");
                        content.append("* ");
                    }
                    else if (line.trim().startsWith("ispmlib"))
                    {
                        // Example: with hlq new.hlq, "ispmlib=OLD.HLQ.SBUZMENU,ISP.SISPMENU"
                        // becomes "ispmlib=NEW.HLQ.SBUZMENU,ISP.SISPMENU".
                        line = updateConcatenations(line, config.toolkitDatasetHlq, "SBUZMENU");
                    }
                    else if (line.trim().startsWith("sysproc"))
                    {
                        line = updateConcatenations(line, config.toolkitDatasetHlq, "SBUZEXEC");
                    }
                    // Every line, changed or not, is buffered so the whole file can be rewritten
                    // after reading ends.
                    content.append(line).append("\n");
                }
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
                
                // The file is reopened for writing only after reading has finished, because
                // FileWriter truncates it on open.
                PrintWriter writer = new PrintWriter(new FileWriter(ISPFconf));
                writer.println(content);
                writer.flush();
                writer.close();
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            log.info("ISPF client gateway config files upgraded.");
        }
        else
        {
            // install ISPF.conf and ISPZXENV and replace their tokens
            String includes = "conf/toolkit/ISPF.conf,conf/toolkit/ISPZXENV";
            // Only the two named entries are extracted, overwriting any copies on disk, before
            // their tokens are replaced.
            Expand expand = (Expand) project.createTask("unzip");
            expand.setDest(new File(config.agentHome));
            expand.setSrc(new File(config.agentBinaryHome + "native/zostoolkit.zip"));
            expand.setOverwrite(true);
            PatternSet ps = new PatternSet();
                ps.setIncludes(includes);
                expand.addPatternset(ps);
                expand.execute();
                
                Replace replace = (Replace) project.createTask("replace");
                replace.setDir(new File(config.agentHome));
                replace.setIncludes(includes);
                
                // Both filters apply to each included file in a single replace run; @AGENT_HOME@
                // receives the agent home after it passes through ToolkitUtil.removeFileSeparator.
                org.apache.tools.ant.taskdefs.Replace.Replacefilter filter = replace.createReplacefilter();
                filter.setToken("@AGENT_HOME@");
                filter.setValue(ToolkitUtil.removeFileSeparator(config.agentHome));
                
                filter = replace.createReplacefilter();
                filter.setToken("@HLQ@");
                filter.setValue(config.toolkitDatasetHlq);
                
                replace.execute();
                
                // Execute permission is set last and only on ISPZXENV, once extraction and token
                // replacement have produced the final file.
                Chmod chmod = (Chmod) project.createTask("chmod");
                chmod.setPerm("+x");
                chmod.setType((ExecuteOn.FileDirBoth) ExecuteOn.FileDirBoth.getInstance(ExecuteOn.FileDirBoth.class, "file"));
                FileSet fs = new FileSet();
                fs.setDir(new File(config.agentHome));
                fs.setIncludes("conf/toolkit/ISPZXENV");
                chmod.addFileset(fs);
                chmod.execute();
                
                log.info("ISPF client gateway config files installed.");
        }
        
        // Returns false whichever branch ran, so this step never sets ToolkitUpgrader's combined
        // result.
        return false;
    }
    
    /**
     * Parse the input line and return a new concatenation line with
     * the toolkit data set updated to hlq.dsname form.
     * 
     * @param line the concatenation line
     * @param hlq the toolkit data set high level qualifier
     * @param dsname the toolkit data set low level qualifier
     * @return the updated line
     */
    public String updateConcatenations(String line, String hlq, String dsname)
    {
        // A null line comes back as null; hlq and dsname must be non-null because they are trimmed
        // before use.
        if (line == null)
            return line;
        
        hlq = hlq.trim().toUpperCase();
        dsname = dsname.trim().toUpperCase();
        
        int equalIndex = line.indexOf("=");
        // A line without "=" has no concatenation list and is returned unchanged.
        if (equalIndex == -1)
            return line;
        
        // The key and "=" keep their original case; only the entries after "=" are trimmed and
        // upper-cased.
        String newLine = line.substring(0, equalIndex + 1);
        
        String concatenationStr = line.substring(equalIndex + 1);
        String[] concatenations = concatenationStr.split(",");
        for (String concatenation : concatenations)
        {
            concatenation = concatenation.trim().toUpperCase();
            // Any entry whose name ends with dsname is replaced whole by hlq.dsname, whatever
            // qualifiers it had before; other entries pass through upper-cased.
            if (concatenation.endsWith(dsname))
            {
                concatenation = hlq + "." + dsname;
            }
            newLine = newLine + concatenation + ",";
        }
        // Each entry appends a comma, so the last one is dropped; for "a=" the single empty entry
        // yields "a=," and then "a=".
        if (newLine.endsWith(","))
        {
            newLine = newLine.substring(0, newLine.length() - 1);
        }

        return newLine;
    }
}
