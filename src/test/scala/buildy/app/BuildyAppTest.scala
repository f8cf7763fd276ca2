/*
 * Drives BuildyApp.execute end to end on a small shop project written to a temporary folder, then
 * checks the docker-runs.txt file each build leaves under the output folder and the
 * docker-compose.yml it writes. The shared helpers build the standard argument list and read those
 * files back, and each test varies the arguments or the input files.
 */
package buildy.app

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}

import org.junit.Assert._
import org.junit.Test

/**
 * Runs buildy on projects written to a temporary folder; stubs/docker stands in for the engine.
 */
class BuildyAppTest {

  /**
   * JUnit 4 makes a new instance for each test method, so each test gets a fresh folder and fresh
   * copies of the files written below.
   */
  val dir: Path = Files.createTempDirectory("buildy")
  /**
   * One group, node, has two members, web and admin, and api is built alone; of the two resources
   * only postgres has an entry in dev-resources.conf, and edge public has one sub-edge, www,
   * serving web and api.
   */
  val shop: String =
    """id = shop
      |componentGroups { node { id = node-apps, name = node, sub_path = apps, builder = "builders/node" } }
      |components {
      |  api { name = API, builder = "builders/sbt" }
      |  web { name = Web, builderGroup = node }
      |  admin { name = Admin, builderGroup = node }
      |}
      |resources { db { id = db, resource_type = postgres }, cache { id = cache, resource_type = redis } }
      |links = [ { from = db, to = api }, { from = api, to = web } ]
      |volumes = [ { from = api, to = web } ]
      |edges { public { www { type = http, dnsPrefix = www, locations = [ { target = web }, { target = api } ] } } }
      |""".stripMargin
  write("environment.conf", shop)
  write("dev-resources.conf", """postgres { tagName = "postgres:9.6", environment { POSTGRES_PASSWORD = secret }, ports = ["5432:5432"] }""")
  // Only whether the source file exists is checked, so any contents will do.
  write("src.zip", "zip")

  def write(name: String, text: String): Path = Files.write(dir.resolve(name), text.getBytes)
  def read(path: Path): String = new String(Files.readAllBytes(path))
  def compose: String = read(dir.resolve("docker-compose.yml"))
  /**
   * An empty folder reads the file at the root of the output folder, which is where the edge's
   * image build records its run.
   */
  def runs(folder: String, out: String = "out"): String = read(dir.resolve(out).resolve(folder).resolve("docker-runs.txt"))

  /**
   * Ten entries, in the option and value pairs that badArgumentsAndInputsAreRefused slices and
   * edits.
   */
  def args(out: String = "out"): Array[String] =
    Array("-i", s"$dir/environment.conf", "-o", s"$dir/docker-compose.yml", "-s", s"$dir/src.zip",
      "--dockerBin", "/opt/docker", "--outputDir", s"$dir/$out")

  def run(extra: String*): Either[String, String] = BuildyApp.execute(args() ++ extra)

  @Test def buildsEachElementOnceAndWritesTheComposeFile(): Unit = {
    assertEquals(Right("Success"), run())

    // api is built once, even though it is named in both a link and a volume.
    assertEquals(1, runs("api").linesIterator.size)
    assertTrue(runs("api").contains("-e TAG_NAME=shop_api -e CONFIG_PATH=components.api "))
    // Both members of the group share one run, with their tags and paths joined by $ in the order
    // they appear in the file.
    assertEquals(1, runs("node-apps").linesIterator.size)
    assertTrue(runs("node-apps").contains("-e TAG_NAMES=shop_web$shop_admin -e CONFIG_PATHS=components.web$components.admin " +
      "-e CONFIG_PATH=componentGroups.node -e SUB_PATH=apps "))
    assertTrue(runs("").contains("-e TAG_NAME=shop_public_www_nginx -e CONFIG_PATH=edges.public.www "))

    val yaml = compose
    // api links to db by the resource's own id, while web reaches api through the container name
    // shopapi under the alias api.
    assertTrue(yaml.contains("shopapi:\n  image: shop_api\n  restart: always\n  dns: %DNS_IP%\n  links:\n   - db:db\n  labels:\n    source.path: \"components.api\""))
    assertTrue(yaml.contains("shopweb:\n  image: shop_web\n  restart: always\n  dns: %DNS_IP%\n  links:\n   - shopapi:api\n  volumes_from:\n   - shopapi\n"))
    assertTrue(yaml.contains("shopadmin:\n  image: shop_admin\n  restart: always\n  dns: %DNS_IP%\n  labels:\n    source.path: \"components.admin\""))
    // The edge container links to its locations in the order they are listed: web, then api.
    assertTrue(yaml.contains("shoppublicwwwnginx:\n  image: shop_public_www_nginx\n  links:\n   - shopweb:web\n   - shopapi:api\n"))
    assertTrue(yaml.contains("source.path: \"edges.public.www\""))
    assertTrue(yaml.contains("db:\n  image: postgres:9.6\n"))

    // An output folder holding a space reaches the volume option unbroken.
    assertEquals(Right("Success"), BuildyApp.execute(args("out dir")))
    assertTrue(runs("node-apps", "out dir").contains(s"-v $dir/out dir/node-apps:/var/output/ "))
  }

  @Test def dryRunRunsNothingPrintsTheYamlAndKeepsTheComposeFile(): Unit = {
    write("docker-compose.yml", "old")
    val printed = new ByteArrayOutputStream()
    assertEquals(Right("Success"), Console.withOut(printed)(run("-d")))

    assertEquals("old", compose)
    assertTrue(printed.toString.contains("shopapi:\n  image: shop_api"))
    assertTrue(printed.toString.contains("shoppublicwwwnginx:"))
    assertFalse(Files.exists(dir.resolve("out/api/docker-runs.txt")))
    assertFalse(Files.exists(dir.resolve("out/node-apps/docker-runs.txt")))
    assertFalse(Files.exists(dir.resolve("out/docker-runs.txt")))
  }

  /**
   * Filter a keeps api and admin but drops web and the edge, since components.web and
   * edges.public.www contain no a; filter public keeps only the edge.
   */
  @Test def pathFilterBuildsOnlyMatchingComponentsAndSubEdges(): Unit = {
    assertEquals(Right("Success"), BuildyApp.execute(args("a") ++ Array("-f", "a")))
    assertTrue(runs("api", "a").contains("TAG_NAME=shop_api"))
    assertTrue(runs("node-apps", "a").contains("-e TAG_NAMES=shop_admin -e CONFIG_PATHS=components.admin "))
    assertFalse(Files.exists(dir.resolve("a/docker-runs.txt")))
    assertTrue(compose.contains("shopadmin:"))
    // The trailing newline matches only a service key, not the link entry shopweb:web.
    assertFalse(compose.contains("shopweb:\n"))

    assertEquals(Right("Success"), BuildyApp.execute(args("public") ++ Array("-f", "public")))
    assertTrue(runs("", "public").contains("TAG_NAME=shop_public_www_nginx"))
    assertFalse(Files.exists(dir.resolve("public/api")))
    assertFalse(Files.exists(dir.resolve("public/node-apps/docker-runs.txt")))
    assertTrue(compose.contains("shoppublicwwwnginx:"))
    assertFalse(compose.contains("shopapi:\n"))
  }

  /**
   * With no components or edges, only db is composed: cache's redis type has no dev-resources
   * entry.
   */
  @Test def onlyResourcesThatDevResourcesMapAreComposed(): Unit = {
    write("environment.conf", "id = p\nresources { db { id = db, resource_type = postgres }, cache { id = cache, resource_type = redis } }")
    assertEquals(Right("Success"), run())
    assertEquals("\ndb:\n  image: postgres:9.6\n  dns: %DNS_IP%\n  restart: always\n  environment:\n    - DNSDOCK_ALIAS=db.docker\n" +
      "    - POSTGRES_PASSWORD=secret\n  ports:\n   - 5432:5432\n", compose)

    // Without the dev-resources file no resource is composed, and the run still succeeds.
    Files.delete(dir.resolve("dev-resources.conf"))
    assertEquals(Right("Success"), run())
    assertEquals("", compose)
  }

  @Test def builderOptionsReachEveryDockerRun(): Unit = {
    // Surrounding and repeated spaces in dockerArgs collapse to single spaces, as the expected
    // options show.
    assertEquals(Right("Success"), run("--dockerArgs", " --network  net ", "-n", "nexus"))
    val options = "--network net -v /opt/docker:/usr/bin/docker -v /var/run/docker.sock:/var/run/docker.sock -e "
    assertTrue(runs("api").contains(options))
    assertTrue(runs("api").contains("-e USE_NEXUS=true --link=nexus:docker-nexus builders/sbt"))
    assertTrue(runs("node-apps").contains(options))
    assertTrue(runs("node-apps").contains("-e USE_NEXUS=true --link=nexus:docker-nexus builders/node"))
    assertTrue(runs("").contains(options))
  }

  @Test def badArgumentsAndInputsAreRefused(): Unit = {
    // Keeping eight entries drops the outputDir pair.
    assertEquals(Left("Bad arguments"), BuildyApp.execute(args().take(8)))
    // Replaces the value that follows the given option.
    def withFile(option: String, path: Path) = BuildyApp.execute(args().updated(args().indexOf(option) + 1, path.toString))
    assertEquals(Left(s"File [$dir/none] does not exist."), withFile("-i", dir.resolve("none")))
    assertEquals(Left(s"File [$dir] is not a file."), withFile("-i", dir))
    assertEquals(Left(s"File [$dir/none] does not exist."), withFile("-s", dir.resolve("none")))
    assertEquals(Left(s"File [$dir] is a directory."), withFile("-s", dir))
  }

  @Test def failingBuildIsReportedAndLeavesNoComposeFile(): Unit = {
    write("docker-compose.yml", "old")
    // The stub rejects the unknown option with 125, and the run reports it as a Left that names
    // that result.
    val result = run("--dockerArgs", "--bogus")
    assertTrue(result.toString, result.left.exists(error =>
      error.startsWith("Exception building components - [Failed to build docker image for ") && error.endsWith("result was [125].].")))
    // The failed run removes the old compose file as well.
    assertFalse(Files.exists(dir.resolve("docker-compose.yml")))
  }

  /**
   * An unknown group, a component with no builder and an unknown link name each throw out of
   * execute rather than return a Left.
   */
  @Test def configurationErrorsFailTheRead(): Unit = {
    for (broken <- Seq(shop.replace("builderGroup = node", "builderGroup = java"),
      shop.replace("builder = \"builders/sbt\"", "x = y"),
      shop.replace("from = db", "from = queue"))) {
      write("environment.conf", broken)
      assertThrows(classOf[IllegalArgumentException], () => run())
    }
  }

  @Test def mainExitsWithTheRunsStatus(): Unit = {
    // BuildyApp runs in a child JVM on the same class path, so its exit status can be read without
    // ending the test JVM.
    def main(args: Array[String]): Int =
      new ProcessBuilder((Seq(s"${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"),
        "buildy.app.BuildyApp") ++ args): _*).inheritIO().start().waitFor()
    assertEquals(0, main(args()))
    assertTrue(compose.contains("shopapi:"))
    // An unknown option gives status 1, against 0 for the good run.
    assertEquals(1, main(args() :+ "--bogus"))
  }
}
