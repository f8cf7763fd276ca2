package builder.buildables

import java.util.concurrent.ExecutorService

import builder.RelativeConfig
import buildy.app.CommandConfig
import com.typesafe.config.Config
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus._
import scalaz.concurrent.Task

import scala.sys.process._

/**
  * Represents a contact point in the system.
  *
  * @param path        the path within the config where this edge was declared.
  * @param name        the name of the edge.
  * @param edgeName    the name of the edge this edge is a part of.
  * @param edgeType    the type of edge.
  * @param edgeBuilder the docker image used to build the edge.
  * @param dnsPrefix   the dns prefix associated with this edge.
  * @param locations   the locations serviced by this edge.
  * @param project     the project this edge is a part of.
  */
case class SubEdge(path: String,
                   name: String,
                   edgeName: String,
                   edgeType: String,
                   edgeBuilder: String,
                   dnsPrefix: String,
                   locations: Seq[Location],
                   project: Project) extends ProjectElement with Dockerable with Composable with StrictLogging {

  /**
   * Example: project id "p", edge "e", name "a" gives id "e_a_nginx" and tag "p_e_a_nginx".
   */
  override def tagName: String = s"${project.id}_$id"

  override def id: String = s"${edgeName}_${name}_nginx"

  override def buildComposable(docker: Docker, project: Project): Composed = {
    val yaml = s"$composableName:\n" +
      s"  image: ${docker.tagName}\n" +
      s"  links:\n" +
      locations.map(l => s"   - ${l.target.composableName}:${l.targetName}").mkString("\n") + s"\n" +
      s"  ports:\n" +
      s"   - 80"

    val labelledYaml = yaml + "\n" +
      s"  labels:\n" +
      s"   source.path: \"$path\"\n" +
      s"   project.artefact: \"true\"\n"

    Composed(docker, labelledYaml)
  }

  override def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker] = {

    logger.info(s"Processing edge [$id].")

    val command: Seq[String] =
      // Extra docker args are split on whitespace and empties dropped, so a blank or padded value
      // adds no empty arguments. Each piece is a separate argument, so an arg containing spaces
      // cannot be passed.
      Seq("docker", "run", "--rm",
        "-v", s"${commandConfig.srcZip}:/input/src.zip",
        "-v", s"${commandConfig.outputDir}:/var/output/") ++
        commandConfig.maybeDockerArgs.toSeq.flatMap(_.trim.split("\\s+")).filter(_.nonEmpty) ++
        Seq(
          "-v", s"${commandConfig.dockerBin}:/usr/bin/docker",
          "-v", "/var/run/docker.sock:/var/run/docker.sock",
          "-e", s"TAG_NAME=$tagName",
          "-e", s"CONFIG_PATH=$path",
          edgeBuilder)

    // Used only for logging. The Seq is executed directly, so arguments are never re-split by a
    // shell.
    val commandLine = command.mkString(" ")

    logger.debug(s"Building edge [$id] with [$commandLine]...")

    // A dry run builds nothing but still yields the same tag, so later steps can proceed.
    if (!commandConfig.dryRun) {
      Task {
        // The process is started only when the Task runs on the pool and blocks that thread until
        // docker exits. A non-zero exit code fails the Task.
        val result = command ! DockerLogger.processLogger(this, logger)
        logger.info(s"Result of edge [$id] with [$commandLine] was [$result].")
        result match {
          case 0 => Docker(tagName)
          case other => throw new Exception(s"Failed to build docker image for edge [$this], result was [$other].")
        }
      }(pool)
    } else {
      Task.now(Docker(tagName))
    }

  }

}

object SubEdge {

  val defaultBuilder = "registry.example:5000/team/nginx-build"

  /**
    * Creates a reader that understands how to read an edge in a buildy config.
    *
    * @param edgeName        the name of the edge about to be read.
    * @param relativeContext a tuple containing the key, path, config and project being read.
    * @return a correctly configured reader.
    */
  def relativeReader(edgeName: String)(implicit relativeContext: (String, String, Config, Project)): SubEdge = {

    val (key, path, config, project) = relativeContext

    // This implicit is what config.as uses to read each Location.
    implicit val reader = RelativeConfig.relative(path, project) (Location.relativeReader)

    SubEdge(
      path = path,
      name = key.replaceAll("\"", ""),
      edgeName = edgeName,
      edgeType = config.getString("type"),
      edgeBuilder = config.getAs[String]("builder").getOrElse(defaultBuilder),
      dnsPrefix = config.getString("dnsPrefix"),
      locations = config.as[Seq[Location]]("locations"),
      project = project
    )
  }

}
