/*
 * Runs the build as a command-line program: it parses arguments into a CommandConfig, checks the
 * input paths, reads a HOCON project description and builds its ungrouped components, sub-edges
 * and component groups as scalaz Tasks on one shared fixed-size thread pool. Only if every task
 * succeeds does it compose resources from an optional dev-resources.conf beside the input, then
 * print the YAML lines (dry run) or write them to the output file. execute reports the outcome as
 * Left(error) or Right("Success"), and the App body turns a Left into exit status 1.
 */
package buildy.app

import java.io.File
import java.nio.charset.Charset
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.Executors

import builder.RelativeConfig
import builder.buildables._
import com.typesafe.config.{Config, ConfigFactory, ConfigParseOptions}
import com.typesafe.scalalogging.StrictLogging
import net.ceedubs.ficus.Ficus._
import net.ceedubs.ficus.readers.ValueReader

import scala.util.control.NonFatal
import scalaz.concurrent.{Strategy, Task}

object BuildyApp extends App with StrictLogging {

  type DockerTagName = String
  type ConfigPath = String

  /**
   * Used when no dev-resources.conf exists, so every resource type lookup misses and each resource
   * is skipped with a warning.
   */
  lazy val emptyConfig = ConfigFactory.parseString("")

  /**
   * Returns Left for unparsable arguments, a missing or directory input or srcZip, or a non-fatal
   * exception from any build task. As side effects it creates outputDir and, outside dry run,
   * deletes outputFile.
   */
  def execute(args: Array[String]): Either[String, String] = {
    // Lets scopt read Path options; the string is not resolved, so relative paths stay relative to
    // the working directory.
    implicit val pathRead: scopt.Read[Path] =
      scopt.Read.reads(s => new File(s).toPath)

    // Each action copies one field into the CommandConfig seeded at the parse call, so the cache
    // directories detected below survive parsing.
    val parser = new scopt.OptionParser[CommandConfig]("buildy") {
      head("buildy", "2.1")

      opt[Path]('i', "inputFile").required().valueName("< file>").action((x, c) =>
        c.copy(in = x)).text("inputFile is a required file property")

      opt[Path]('o', "outputFile").required().valueName("< file>").
        action((x, c) => c.copy(outputFile = x)).
        text("outputFile (location of generated .yml file) is a required property")

      opt[Path]('s', "srcZip").required().valueName("< file>").
        action((x, c) => c.copy(srcZip = x)).
        text("srcZip is a required property and should contain the .zip of the project.")

      opt[Path]("dockerBin").required().valueName("<dir>").
        action((x, c) => c.copy(dockerBin = x))

      opt[String]('n', "dockerNexus").valueName("<docker container>").
        action((x, c) => c.copy(dockerNexusName = Some(x)))

      opt[String]('f', "filter").valueName("<filter>").
        action((x, c) => c.copy(pathFilter = Some(x))).
        text("Only build components and edges that match this path")

      opt[Unit]('d', "dryrun").
        action((_, c) => c.copy(dryRun = true)).
        text("no docker images will be generated when set")

      opt[Path]("outputDir").required().valueName("<output dir>").
        action((x, c) => c.copy(outputDir = x)).
        text("outputDir is a required property")

      opt[String]("dockerArgs").
        action((x, c) => c.copy(maybeDockerArgs = Some(x))).
        text("arguments that will be passed to the docker command")

      // Sets the thread pool size; when absent the pool has one thread.
      opt[Int]('p', "parralellism").
        action((x, c) => c.copy(parralellism = Some(x))).
        text("the number of builders to run at once")
    }

    val userHomeDir = new File(System.getProperty("user.home")).toPath

    // The ivy cache is offered only when it exists and is a directory; otherwise a warning is
    // logged and no directory is passed on.
    val maybeIvy2Dir = {
      val ivy2Dir = userHomeDir.resolve(".ivy2")

      if (!Files.exists(ivy2Dir)) {
        logger.warn("No ~/.ivy2 directory exists. Building may be slower as downloads will not be cached.")
        None
      } else if (!Files.isDirectory(ivy2Dir)) {
        logger.warn("~/.ivy2 is not a directory. Building may be slower as downloads will not be cached.")
        None
      } else {
        Some(ivy2Dir)
      }
    }

    // Same rule as the ivy cache, applied to the npm cache.
    val maybeNpmDir = {
      val npmDir = userHomeDir.resolve(".npm")
      if (!Files.exists(npmDir)) {
        logger.warn("No ~/.npm directory exists. Building may be slower as downloads will not be cached.")
        None
      } else if (!Files.isDirectory(npmDir)) {
        logger.warn("~/.npm is not a directory. Building may be slower as downloads will not be cached.")
        None
      } else {
        Some(npmDir)
      }
    }

    // scopt yields None on bad arguments, which the final getOrElse turns into Left("Bad
    // arguments").
    parser.parse(args, CommandConfig(maybeIvyDir = maybeIvy2Dir, maybeNpmDir = maybeNpmDir)).
        map { commandConfig =>
      // Checks run in order and the first failure wins: if input and srcZip are both missing, only
      // the input is reported.
      if (!Files.exists(commandConfig.in))
        Left(s"File [${commandConfig.in}] does not exist.")
      else if (Files.isDirectory(commandConfig.in))
        Left(s"File [${commandConfig.in}] is not a file.")
      else if (!Files.exists(commandConfig.srcZip))
        Left(s"File [${commandConfig.srcZip}] does not exist.")
      else if (Files.isDirectory(commandConfig.srcZip))
        Left(s"File [${commandConfig.srcZip}] is a directory.")
      else {
        if (!Files.exists(commandConfig.outputDir)) {
          Files.createDirectories(commandConfig.outputDir)
        }
        // The old file is removed before any build, so a failed build leaves no output file; a dry
        // run leaves an existing file untouched.
        if (!commandConfig.dryRun) {
          Files.deleteIfExists(commandConfig.outputFile)
        }

        // Missing files parse as empty config; these options are reused for dev-resources.conf.
        val options = ConfigParseOptions.defaults.setAllowMissing(true)
        val config = ConfigFactory.parseFile(commandConfig.in.toFile, options)

        logger.info(s"Reading project configuration...")
        implicit val projectReader = Project.reader
        // toFicusConfig lets ficus apply the implicit Project.reader declared just above.
        val project = toFicusConfig(config).as[Project]("\"\"")

        logger.info(s"Found [${project.components.size}] components.")
        logger.info(s"Found [${project.componentGroups.size}] component groups.")
        logger.info(s"Found [${project.resources.size}] resources.")
        logger.info(s"Found [${project.links.size}] links.")
        logger.info(s"Found [${project.volumes.size}] volumes.")
        logger.info(s"Found [${project.edges.size}] edges.")

        // Daemon threads keep the pool from holding the JVM open; every dockerise call receives
        // this pool.
        val pool = Executors.newFixedThreadPool(commandConfig.parralellism.getOrElse(1), Strategy.DefaultDaemonThreadFactory)

        // Resources without an entry under their resourceType are dropped. Found ones are composed
        // with a Docker built from their own tagName; equal MappedResources collapse into one map
        // entry.
        def composeResources: Map[MappedResource, Composed] = {
          val devResourcesConfig: Config = {
            val path = commandConfig.in.resolveSibling("dev-resources.conf")
            if (Files.exists(path)) {
              logger.info(s"Found developer mapping file [$path]")
              ConfigFactory.parseFile(path.toFile, options)
            } else {
              emptyConfig
            }
          }

          project.resources.flatMap {
            case (_, resource) =>
              // Rebuilt per resource because the reader is bound to that resource.
              implicit val mappedResourceReader: ValueReader[MappedResource] = {
                RelativeConfig.relative("", project) {
                  relativeContext =>
                    MappedResource.relativeReader(resource)(relativeContext)
                }
              }

              devResourcesConfig.getAs[MappedResource](resource.resourceType) match {
                case None =>
                  logger.warn(s"No developer config for [${resource.resourceType}], will not generate docker-composed.yml entry!")
                  None
                case Some(mappedResource) =>
                  Some((mappedResource, mappedResource.buildComposable(Docker(mappedResource.tagName), project)))
              }
          }
        }

        // Plain prefix match on keys: filter "svc.api" keeps "svc.api", "svc.api.db" and also
        // "svc.api2". toMap turns the lazy filterKeys view into a strict map.
        def filterProjectElements[A](elements: Map[String, A], maybePath: Option[String]): Map[String, A] = {
          maybePath match {
            case None => elements
            case Some(path) =>
              logger.info(s"Filtering [${elements.keys}] by [$path]...")

              val filtered = elements.filterKeys(_.startsWith(path)).toMap

              logger.info(s"Filtered [${elements.keys}] by [$path] to [${filtered.keys}].")

              filtered
          }
        }

        // Only components with no group are built here; each task dockerises the component, then
        // builds its composable from the resulting Docker.
        def composeComponents: Seq[Task[Map[Component, Composed]]] = {
          val ungroupedComponents = project.components.filter(_._2.componentGroup.isEmpty)
          val filteredComponents = filterProjectElements(ungroupedComponents, commandConfig.pathFilter).values.toSeq

          filteredComponents.map { component =>
            val task = component.dockerise(commandConfig, project)(pool)

            task.map { docker =>
              val composable = component.buildComposable(docker, project)
              Map(component -> composable)
            }
          }
        }

        // One task per group, even when the filter leaves a group with no components. Member
        // composables use each component's own tagName and the full project.
        def composeComponentGroups: Seq[Task[Map[Component, Composed]]] = {
          project.componentGroups.map { componentGroup =>
            val filteredComponents = filterProjectElements(project.components, commandConfig.pathFilter)
                .filter(_._2.componentGroup.exists(_.name == componentGroup.name))

            val filteredProject = project.copy(components = filteredComponents)

            componentGroup.dockerise(commandConfig, filteredProject)(pool).map { docker =>
              filteredComponents.map {
                case (_, component) =>
                  component -> component.buildComposable(Docker(component.tagName), project)
              }
            }
          }
        }

        // Sub-edge keys become "edgePath.subEdgePath" (edge "net", sub-edge "a" gives "net.a") so
        // the path filter matches the combined path; a repeated key keeps the later sub-edge.
        def composeEdges: Seq[Task[Map[SubEdge, Composed]]] = {
          val subEdges = project.edges.foldLeft(Map[String, SubEdge]()) {
            case (acc, (path, edge)) =>
              acc ++ edge.subEdges.map { case (subEdgePath, subEdge) =>
                s"$path.$subEdgePath" -> subEdge
              }
          }

          val filteredSubEdges = filterProjectElements(subEdges, commandConfig.pathFilter).values.toSeq

          filteredSubEdges.map { subEdge =>
            val task = subEdge.dockerise(commandConfig, project)(pool)

            task.map { docker =>
              val composable = subEdge.buildComposable(docker, project)
              Map(subEdge -> composable)
            }
          }
        }

        val tasks = composeComponents ++ composeEdges ++ composeComponentGroups

        // With the flag set, the first failure cancels the others and fails the whole task;
        // results arrive in completion order, so YAML order can vary between runs.
        val task = Task.gatherUnordered(tasks, true)

        // Blocks until every task finishes, yielding either the first Throwable or all result
        // maps.
        val throwableOrResults = task.unsafePerformSyncAttempt

        val throwableOrResult = throwableOrResults.map { results =>
          // Flattens each result map to its composables and takes one YAML string per entry.
          val lines = results.flatMap(_.values).map(_.yaml)

          // Resources are composed only after all builds succeed, and their lines follow the build
          // lines.
          val resources = composeResources
          val resourcesLines = resources.values.map(_.yaml)

          if (commandConfig.dryRun) {
            logger.info("Start of generated yaml.")
            (lines ++ resourcesLines).foreach(println)
            logger.info("Generated .yml (but didn't write to file).")
          } else {
            import scala.collection.JavaConverters._
            // Each string is written followed by a line separator, using the platform default
            // charset.
            Files.write(commandConfig.outputFile, (lines ++ resourcesLines).toIterable.asJava, Charset.defaultCharset())
            logger.info(s"Wrote generated .yml to [${commandConfig.outputFile}].")
          }
          "Success"
        }.leftMap {
          // The failure becomes a message carrying the exception's text.
          case NonFatal(e) =>
            s"Exception building components - [${e.getMessage}]."
        }

        // Converts the scalaz disjunction to a standard Either.
        throwableOrResult.toEither
      }
    }.getOrElse(Left("Bad arguments"))
  }

  // Runs when the object initialises; an error is logged and the process exits with status 1,
  // success is only logged.
  execute(args) match {
    case Left(error) =>
      logger.error(error)
      sys.exit(1)
    case Right(message) =>
      logger.info(message)
  }

}

/**
 * Parsed options overwrite these defaults; the cache directory fields have no options and are set
 * only from the detection in execute.
 */
case class CommandConfig(
  in: Path = Paths.get("./environment.conf"),
  srcZip: Path = Paths.get("."),
  outputFile: Path = Paths.get("./docker-compose.yml"),

  dockerBin: Path = Paths.get("/usr/bin/docker"),
  dockerNexusName: Option[String] = None,

  maybeIvyDir: Option[Path] = None,
  maybeNpmDir: Option[Path] = None,
  maybeDockerArgs: Option[String] = None,

  outputDir: Path = Paths.get(System.getProperty("user.home")).resolve(".buildy"),

  dryRun: Boolean = false,
  pathFilter: Option[String] = None,
  parralellism: Option[Int] = None
)
