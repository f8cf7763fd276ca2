package builder.buildables

import builder.RelativeConfig.RelativeReaderContext

/**
 * A component or resource that an edge serves, named by its key in environment.conf.
 */
case class Location(target: ProjectElement, targetName: String)

object Location {
  def relativeReader(relative: RelativeReaderContext): Location = {
    val (_, _, config, project) = relative
    val targetName = config.getString("target")
    Location(Project.element(project, targetName), targetName)
  }
}
