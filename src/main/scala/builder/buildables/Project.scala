/*
 * Turns a configuration tree into a Project value in stages, each stage reading its section
 * against a copy of the project built so far, so later sections can resolve names through element.
 * Component groups are read first, then components and resources, and last the links, volumes and
 * edges that refer to them by name. Links and volumes are lists of from/to pairs turned into
 * element pairs. Edges are maps of sub-edges, each read relative to edges.<name>.
 */
package builder.buildables

import buildy.app.BuildyApp.ConfigPath
import _root_.builder.RelativeConfig
import com.typesafe.config.Config
import net.ceedubs.ficus.Ficus._
import net.ceedubs.ficus.readers.ValueReader

case class Project(
                    id: String,
                    components: Map[String, Component],
                    componentGroups: Seq[ComponentGroup],
                    resources: Map[String, Resource],
                    links: Seq[Link],
                    volumes: Seq[Volume],
                    edges: Map[String, Edge])

case class Link(from: ProjectElement, to: ProjectElement)

case class Volume(from: ProjectElement, to: ProjectElement)

case class Edge(subEdges: Map[String, SubEdge])

object Project {

  /**
   * Finds the component or resource with the given key; a name that is neither fails the read.
   */
  def element(project: Project, name: String): ProjectElement =
    // Components win over resources that share a key; an unknown name such as queue in a project
    // with api and db throws, listing both keys in map order.
    project.components.get(name).orElse(project.resources.get(name)).getOrElse {
      val available = (project.components.keys ++ project.resources.keys).mkString(",")
      throw new IllegalArgumentException(s"Could not find component or resource [$name]. Available are [$available].")
    }

  /**
   * Reads the whole file whatever the path, as "" names its root. Each part is read with a
   * project holding what it refers to: groups first, then components and resources, then what
   * names them.
   */
  val reader: ValueReader[Project] = new ValueReader[Project] {
    def read(config: Config, path: String): Project = {
      def section[A](sectionPath: ConfigPath)(implicit reader: ValueReader[A]): Map[String, A] =
        config.getAs[Map[String, A]](sectionPath).getOrElse(Map.empty)

      // id is required here: getString throws when it is absent, while every other section
      // defaults to empty.
      val empty = Project(config.getString("id"), Map.empty, Nil, Map.empty, Nil, Nil, Map.empty)
      // Groups see an empty project, and their keys are dropped by values.
      val grouped = empty.copy(componentGroups =
        section("componentGroups")(RelativeConfig.relative("componentGroups", empty)(ComponentGroup.relativeReader)).values.toSeq)
      // Components and resources both see only the groups, not each other.
      val withElements = grouped.copy(
        components = section("components")(RelativeConfig.relative("components", grouped)(Component.relativeReader)),
        resources = section("resources")(RelativeConfig.relative("resources", grouped)(Resource.relativeReader)))

      // A missing section gives Nil; each entry needs from and to, and an unknown name fails
      // through element.
      def pairs(sectionPath: ConfigPath): Seq[(ProjectElement, ProjectElement)] =
        config.getAs[Seq[Config]](sectionPath).getOrElse(Nil).map { pair =>
          (element(withElements, pair.getString("from")), element(withElements, pair.getString("to")))
        }

      val edgeReader: ValueReader[Edge] = new ValueReader[Edge] {
        def read(edgesConfig: Config, key: String): Edge = {
          // A key that reaches this reader quoted, such as "public" with quotes, becomes public,
          // so its sub-edges are read relative to edges.public.
          val edgeName = key.replaceAll("\"", "")
          Edge(edgesConfig.as[Map[String, SubEdge]](key)(mapValueReader(
            RelativeConfig.relative(s"edges.$edgeName", withElements)(SubEdge.relativeReader(edgeName)(_)))))
        }
      }

      // Only these last three sections see the components and resources.
      withElements.copy(
        links = pairs("links").map(Link.tupled),
        volumes = pairs("volumes").map(Volume.tupled),
        edges = section("edges")(edgeReader))
    }
  }
}
