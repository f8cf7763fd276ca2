/*
 * Wraps a function as a Ficus reader that receives the key, its full dotted path, that key's
 * sub-config and the project.
 */
package builder

import _root_.builder.buildables.Project
import buildy.app.BuildyApp.ConfigPath
import com.typesafe.config.Config
import net.ceedubs.ficus.readers.ValueReader

object RelativeConfig {
  type RelativeReaderContext = (String, ConfigPath, Config, Project)

  def relative[A] (relativePath: ConfigPath, project: Project)(f: RelativeReaderContext => A): ValueReader[A] = new ValueReader[A] {
    def read(config: Config, path: String): A = {
      // Quotes are stripped, so a key read as "web" joins as relativePath.web.
      val fullPath = relativePath + "." + path.replaceAll("\"", "")
      val subConfig = config.getConfig(path)
      f((path, fullPath, subConfig, project))
    }
  }
}
