/*
 * Models one buildable unit of a project. dockerise runs the configured builder image in a
 * throwaway container, mounting the source zip and a per-component output directory, and expects
 * it to build an image under tagName. buildComposable takes a Docker value such as the one
 * dockerise returns and writes a compose-style YAML service block for it, adding links and volumes
 * that target this component. The companion reads a component from config, taking its builder
 * directly or from its builder group.
 */
package builder.buildables

import java.nio.file.Files
import java.util.concurrent.ExecutorService

import buildy.app.{CommandConfig, BuildyApp}
import builder.RelativeConfig.RelativeReaderContext
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus._

import sys.process._

import scalaz.concurrent.Task

case class Component(
                      id: String,
                      path: BuildyApp.ConfigPath,
                      name: String,
                      builder: String,
                      settings: Option[Config],
                      componentGroup: Option[ComponentGroup],
                      project: Project) extends ProjectElement with Dockerable with Composable with StrictLogging {

  /**
   * For example, project id "shop" and component id "api" give "shop_api". The builder gets it as
   * TAG_NAME, and dockerise returns it in both dry and real runs.
   */
  val tagName: BuildyApp.DockerTagName = project.id + "_" + this.id

  override def buildComposable(docker: Docker, project: Project): Composed = {
    val base =
      s"""
         |${composableName}:
         |  image: ${docker.tagName}
         |  restart: always
         |  dns: %DNS_IP%""".stripMargin

    // Only links pointing at this component are listed. A source with composable name "db" and id
    // "db1" gives "   - db:db1".
    val componentsLinks = project.links.filter(_.to == this)
    val yaml = if (componentsLinks.isEmpty) {
      base
    } else {
      base + "\n  links:\n" + componentsLinks.map(link => s"   - ${link.from.composableName}:${link.from.id}").mkString("\n")
    }

    // Only volumes pointing at this component are listed.
    val componentsVolumes = project.volumes.filter(_.to == this)
    val volumedYaml = if (componentsVolumes.isEmpty) {
      yaml
    } else {
      yaml + "\n  volumes_from:\n" + componentsVolumes.map(volume => s"   - ${volume.from.composableName}").mkString("\n")
    }

    // The labels record the config path, and the alias is the id with ".docker" appended.
    val labelledYaml = volumedYaml + s"""
         |  labels:
         |    source.path: "$path"
         |    project.artefact: "true"
         |  environment:
         |    - DNSDOCK_ALIAS=$id.docker
      """.stripMargin

    Composed(docker, labelledYaml)
  }

  override def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker] = {
    logger.info(s"Processing component [$id] with builder [$builder].")

    val componentOutputDir = commandConfig.outputDir.resolve(this.id)
    // The directory must exist because it is mounted as the container's /var/output.
    if (Files.notExists(componentOutputDir)) {
      Files.createDirectories(componentOutputDir)
    }

    logger.info(s"Will output to [$componentOutputDir].")

    val command: Seq[String] =
      Seq("docker", "run", "--rm",
        "-v", s"${commandConfig.srcZip}:/input/src.zip",
        "-v", s"${componentOutputDir}:/var/output/") ++
        commandConfig.maybeIvyDir.toSeq.flatMap(ivyDir => Seq("-v", s"$ivyDir:/root/.ivy2")) ++
        commandConfig.maybeNpmDir.toSeq.flatMap(npmDir => Seq("-v", s"$npmDir:/root/.npm")) ++
        commandConfig.maybeDockerArgs.toSeq.flatMap(_.trim.split("\\s+").filter(_.nonEmpty).toSeq) ++
        Seq(
          "-v", s"${commandConfig.dockerBin}:/usr/bin/docker",
          "-v", "/var/run/docker.sock:/var/run/docker.sock",
          "-e", s"TAG_NAME=$tagName",
          "-e", s"CONFIG_PATH=$path",
          "-e", s"USE_NEXUS=${commandConfig.dockerNexusName.isDefined}") ++
        commandConfig.dockerNexusName.toSeq.map(name => s"--link=$name:docker-nexus") ++
        Seq(builder)

    // Used only for logging; the process gets the Seq as separate arguments, not a shell string.
    val commandLine = command.mkString(" ")

    logger.info(s"Building component [$id] with [$commandLine]...")

    // A dry run starts no process, but the output directory above is still created.
    if (commandConfig.dryRun) {
      Task.now(Docker(tagName))
    } else {
      // The Task is lazy, so docker runs only when the task is run, and a non-zero exit fails it.
      Task {
        val result = command ! DockerLogger.processLogger(this, logger)
        logger.info(s"Result of building [$id] with [$commandLine] was [$result].")
        if (result == 0) {
          Docker(tagName)
        } else {
          throw new Exception(s"Failed to build docker image for component [$id], result was [$result].")
        }
      }
    }
  }
}

object Component {
  def relativeReader(relative: RelativeReaderContext): Component = {
    val (key, path, config, project) = relative
    // A builderGroup name must match a project group, otherwise the error lists the available
    // names.
    val maybeGroup = config.getAs[String]("builderGroup").map {
      groupName =>
        project.componentGroups.find(_.name == groupName).getOrElse {
          val availableComponentGroups = project.componentGroups.map(_.name).mkString(",")
          throw new IllegalArgumentException(s"Could not find config group [$groupName] for component [$config]. Available component groups are [$availableComponentGroups].")
        }
    }

    // An explicit builder wins over the group's builder; if neither is present, reading fails.
    val builder = config.getAs[String]("builder").getOrElse(
      maybeGroup.map(_.builder).getOrElse(
        throw new IllegalArgumentException(s"Either builder or componentGroup must be defined in [$config]."))
    )
    new Component(
      key.replaceAll("\"", ""),
      path,
      config.getString("name"),
      builder,
      config.getAs[Config]("settings"),
      maybeGroup,
      project)
  }
}
