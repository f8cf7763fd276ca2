/*
 * Contracts for project elements: a Dockerable asynchronously yields a Docker tag, which a
 * Composable pairs with compose YAML text.
 */
package builder.buildables

import java.util.concurrent.ExecutorService

import buildy.app.BuildyApp.{ConfigPath, DockerTagName}
import buildy.app.CommandConfig
import com.typesafe.scalalogging.StrictLogging
import scalaz.concurrent.Task

case class Docker(tagName: DockerTagName)
case class Composed(docker: Docker, yaml: String)

trait ProjectElement {

  def tagName: DockerTagName
  def path: ConfigPath

  /**
   * Strips every non-alphanumeric character, so a tag like my-app:1.0 gives myapp10.
   */
  def composableName: String = tagName.replaceAll("[^a-zA-Z0-9]", "")
  def id: String
}

trait Composable {
  def buildComposable(docker: Docker, project: Project): Composed
}

trait Dockerable extends StrictLogging {
  def dockerise(commandConfig: CommandConfig, project: Project)(implicit pool: ExecutorService): Task[Docker]
}
