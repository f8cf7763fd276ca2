/*
 * Runs one builder container per group to produce Docker images for the project components that
 * name this group. dockerise selects those components, then runs docker run with the source zip,
 * output directory and host Docker socket mounted, passing the members' tag names and config paths
 * as environment variables. relativeReader builds a group from its config block.
 */
package builder.buildables

import java.nio.file.{Files, Path}
import java.util.concurrent.ExecutorService

import buildy.app.BuildyApp.{ConfigPath, DockerTagName}
import buildy.app.CommandConfig
import _root_.builder.RelativeConfig
import com.typesafe.scalalogging.StrictLogging
import scalaz.concurrent.Task
import sys.process._

case class ComponentGroup(id: String, path: ConfigPath, subPath: String, name: String, builder: String)
  extends ProjectElement
    with Dockerable
    with StrictLogging {

  /**
   * A group has no image of its own, so the Docker it returns carries an empty tag.
   */
  override def tagName: DockerTagName = ""

  override def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker] = {

    logger.info(s"Processing component group [$name] with builder [$builder].")

    val groupOutputDir: Path = commandConfig.outputDir.resolve(id)
    if (Files.notExists(groupOutputDir)) {
      Files.createDirectories(groupOutputDir)
    }

    val componentsInGroup = project.components.filter { case (_, component) =>
      component.componentGroup.contains(this)
    }

    // An empty group yields a no-op Docker without running anything, though its output directory
    // was already created.
    if (componentsInGroup.isEmpty) {
      Task.now(new Docker("no-op"))
    } else {

      // Both lists iterate the same map, so position i in TAG_NAMES matches position i in
      // CONFIG_PATHS, e.g. "a$b" with "x.a$x.b".
      val tagNames = componentsInGroup.map(_._2.tagName).mkString("$")

      val configPaths = componentsInGroup.map(_._2.path).mkString("$")

      logger.info(s"Will output to [$groupOutputDir].")

      // Extra docker args are split on whitespace and placed before the builder image, which must
      // come last, so they act as docker run options.
      val command: Seq[String] =
        Seq("docker", "run", "--rm",
          "-v", s"${commandConfig.srcZip}:/input/src.zip",
          "-v", s"${groupOutputDir}:/var/output/") ++
          commandConfig.maybeIvyDir.toSeq.flatMap { ivyDir => Seq("-v", s"${ivyDir}:/root/.ivy2") } ++
          commandConfig.maybeNpmDir.toSeq.flatMap { npmDir => Seq("-v", s"${npmDir}:/root/.npm") } ++
          commandConfig.maybeDockerArgs.toSeq.flatMap(_.trim.split("\\s+").filter(_.nonEmpty).toSeq) ++
          Seq(
            "-v", s"${commandConfig.dockerBin}:/usr/bin/docker",
            "-v", s"/var/run/docker.sock:/var/run/docker.sock",
            "-e", s"TAG_NAMES=${tagNames}",
            "-e", s"CONFIG_PATHS=${configPaths}",
            "-e", s"CONFIG_PATH=${path}",
            "-e", s"SUB_PATH=${subPath}",
            "-e", s"USE_NEXUS=${commandConfig.dockerNexusName.isDefined}") ++
          commandConfig.dockerNexusName.toSeq.map { nexusName => s"--link=${nexusName}:docker-nexus" } ++
          Seq(builder)

      // Run as an argument list, without a shell; the space-joined line is only for logging.
      val commandLine = command.mkString(" ")

      logger.info(s"Building component group [$id] with [$commandLine]...")

      // The command runs only when the Task runs, on the implicit pool; a dry run skips it
      // entirely.
      if (commandConfig.dryRun) Task.now(new Docker(tagName)) else Task {
        val result = command ! DockerLogger.processLogger(this, logger)

        logger.info(s"Result of building [$id] with [$commandLine] was [$result].")

        // A non-zero exit fails the Task with an exception.
        if (result == 0) {
          new Docker(tagName)
        } else {
          throw new Exception(s"Failed to build docker image for component group [$id], result was [$result].")
        }
      }
    }
  }
}

object ComponentGroup {
  /**
   * Reads id, sub_path, name and builder from the group's sub-config; getString throws if any is
   * missing.
   */
  def relativeReader(relative: RelativeConfig.RelativeReaderContext): ComponentGroup = {
    val (_, path, config, _) = relative
    println(s"Config is [$config].")
    ComponentGroup(
      id = config.getString("id"),
      path = path,
      subPath = config.getString("sub_path"),
      name = config.getString("name"),
      builder = config.getString("builder")
    )
  }
}
