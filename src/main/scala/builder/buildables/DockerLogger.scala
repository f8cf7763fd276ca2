/*
 * Routes a child process's output into a Logger, tagged by element id.
 */
package builder.buildables

import com.typesafe.scalalogging.Logger

import scala.sys.process.ProcessLogger

object DockerLogger {

  def processLogger(projectElement: ProjectElement,
                    logger: Logger): ProcessLogger = {
    // Stdout goes to info, stderr to error.
    ProcessLogger(
      line => logger.info(s"[${projectElement.id}] - $line"),
      line => logger.error(s"[${projectElement.id}] - $line")
    )
  }

}
