/*
 * Makes the agent's bin/set_env source bin/setenv-zos.sh. If set_env exists, upgrade() appends the
 * sourcing block unless some line already mentions setenv-zos.sh; if it does not exist, upgrade()
 * creates it with a shell header and the block. It returns true only when it wrote the file, and
 * ToolkitUpgrader ORs that value into its own result.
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

public class SetenvUpgrade implements ToolkitUpgrade
{
    private static final Logger log = Logger.getLogger(SetenvUpgrade.class);
    
    Project project = ToolkitUtil.getAntProject();
    String shellFirstLine = "#!/bin/sh";
    /**
     * Sources setenv-zos.sh only if it is readable, so set_env still runs when that file is
     * absent.
     */
    String setenvContent = "if [ -r \"$AGENT_HOME/bin/setenv-zos.sh\" ];\nthen\n"
                        + ". \"$AGENT_HOME/bin/setenv-zos.sh\"\nfi";

    @Override
    public boolean upgrade(ToolkitConfig config) throws Exception
    {
        boolean returnValue = false;
        log.info("Upgrading set_env");
        File setenv = new File(config.agentHome + "bin/set_env");
        // if set_env exists, append the setenv-zos.sh call unless it is already there
        if (setenv.exists())
        {
            BufferedReader reader = null;
            String line;
            StringBuffer content = new StringBuffer();
            boolean done = false;

            try
            {
                reader = new BufferedReader(new FileReader(setenv));
                while ((line = reader.readLine()) != null)
                {
                    // Any line containing setenv-zos.sh counts as already upgraded, which keeps
                    // repeated runs from appending the block twice.
                    if (line.contains("setenv-zos.sh"))
                    {
                        done = true;
                    }
                    content.append(line).append("\n");
                }
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
                
                if (!done)
                {
                    // The original content is written back first and the block after it, so
                    // existing settings run before setenv-zos.sh is sourced.
                    PrintWriter writer = new PrintWriter(new FileWriter(setenv));
                    writer.println(content);
                    writer.println(setenvContent);
                    writer.flush();
                    writer.close();
                    returnValue = true;
                    log.info("set_env upgraded.");
                }
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            
        }
        else
        {
            try
            {
                // create set_env with setenv-zos.sh content
                PrintWriter writer = new PrintWriter(new FileWriter(setenv));
                // A new file gets the #!/bin/sh line first, so /bin/sh interprets it.
                writer.println(shellFirstLine);
                writer.println(setenvContent);
                writer.flush();
                writer.close();
                returnValue = true;
                log.info("set_env upgraded.");
            }
            catch (IOException e)
            {
                // Write failures propagate out of ToolkitUpgrader.upgrade; later steps do not run
                // and the recorded version stays unchanged.
                throw e;
            }
        }
        return returnValue;
    }
}
