/*
 * Turns config blocks into resources and renders them as docker-compose service entries. A
 * MappedResource wraps a Resource with Docker mapping details, and its YAML is built by string
 * concatenation in a fixed order: header, environment, then ports and links only when non-empty.
 */
package builder.buildables

import builder.RelativeConfig.RelativeReaderContext
import com.typesafe.config.Config
import net.ceedubs.ficus.Ficus._
import buildy.app.BuildyApp._

case class Resource(path: ConfigPath, id: String, resourceType: String, settings: Option[Config]) extends ProjectElement {
  override val tagName: String = id
}

object Resource {
  def relativeReader(relative: RelativeReaderContext): Resource = {
    // Only the path and config tuple elements are used; getString throws if id or resource_type is
    // missing.
    val (_, path, config, _) = relative
    Resource(
      path, config.getString("id"), config.getString("resource_type"), config.getAs[Config]("settings")
    )
  }
}

case class MappedResource(
  path: ConfigPath, tagName: DockerTagName, environment: Map[String, String], ports: Seq[String], links: Seq[String],
  resource: Resource
) extends ProjectElement with Composable {
  override def id: String = path

  // Renders the docker-compose service entry for the wrapped resource
  override def buildComposable(docker: Docker, project: Project): Composed = {
    val base =
      s"""
         |${resource.composableName}:
         |  image: ${docker.tagName}
         |  dns: %DNS_IP%
         |  restart: always""".stripMargin
    // Map("A" -> "1") gives "    - A=1"; map iteration order sets line order.
    val environmentString = environment.map { case (key, value) => s"    - $key=$value" }.mkString("\n")
    // The environment key and the DNSDOCK_ALIAS entry are always emitted, even when the
    // environment map is empty.
    val yaml = base +
      s"""
         |  environment:
         |    - DNSDOCK_ALIAS=${resource.id}.docker
         |""".stripMargin +
      environmentString

    // ports Seq("80:80") appends "\n  ports:\n   - 80:80"; an empty Seq adds no ports key.
    val yamlWithPorts = if (ports.isEmpty) {
      yaml
    } else {
      yaml + "\n  ports:\n" + ports.map { port => s"   - $port" }.mkString("\n")
    }

    val yamlWithLinks = if (links.isEmpty) {
      yamlWithPorts
    } else {
      yamlWithPorts + "\n  links:\n" + links.map { link => s"   - $link" }.mkString("\n")
    }

    Composed(docker, yamlWithLinks)

  }
}

object MappedResource {
  /**
   * Supplying the resource first leaves a function of the context alone; missing environment,
   * ports or links default to empty, but tagName is required.
   */
  def relativeReader(resource: Resource)(relativeContext: RelativeReaderContext): MappedResource = {
    val (_, path, config, _) = relativeContext
    MappedResource(
      path,
      config.getString("tagName"),
      config.getAs[Map[String, String]]("environment").getOrElse(Map.empty),
      config.getAs[Seq[String]]("ports").getOrElse(Nil),
      config.getAs[Seq[String]]("links").getOrElse(Nil),
      resource
    )
  }
}
