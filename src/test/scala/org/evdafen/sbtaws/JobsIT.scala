/*
 * Integration tests that run each sbt task of the plugin end to end. Each test writes a build.sbt
 * into one shared temporary project and runs the stubs/sbt script there with the given commands.
 * It then asserts on the exit code and log, and checks the resulting state directly: through SDK
 * clients for DynamoDB and RDS, or through files for S3 buckets and docker. The companion object
 * holds the per-run id, the project setup and the helpers. Most tests run a task twice, so one log
 * shows both the first outcome and the repeated one.
 */
package org.evdafen.sbtaws

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.model.{AttributeDefinition, KeySchemaElement, ProvisionedThroughput}
import org.evdafen.sbtaws.dynamo.DynamoDbActions
import org.evdafen.sbtaws.rds.RDSActions
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

/**
 * Each job run as its users run it: real sbt (stubs/sbt) on a small project that loads the packaged
 * plugin, against the stand-ins that stubs/start runs. Names carry a run ID, so a rerun against the
 * same stand-ins starts clean.
 */
object JobsIT {
  /**
   * This is the last six digits of the clock in milliseconds; for example, 1700000123456 gives
   * "123456". Names built from it differ between runs, but they can repeat after 1,000,000 ms,
   * about 16.7 minutes.
   */
  val id: String = (System.currentTimeMillis % 1000000).toString
  val account = "123456789012"
  /**
   * Registry host for this account in eu-west-1, as it must appear in repository URIs, docker
   * logins and the pushed image names checked below.
   */
  val registry = s"$account.dkr.ecr.eu-west-1.amazonaws.com"
  /**
   * createBuckets and deleteBuckets look for one directory per bucket name under this folder.
   */
  val s3Data = new File("target/stubs/s3")
  /**
   * This folder is passed to sbt as DOCKER_CONFIG. The tests read the files logins and pushed
   * inside it, and push writes images there before running sbt.
   */
  val docker: File = Files.createTempDirectory("docker").toFile
  /**
   * These are lazy, so a client is made only by tests that touch DynamoDB or RDS; both take
   * credentials from the AWS profile file.
   */
  lazy val dynamo = DynamoDbActions.createClient(Regions.EU_WEST_1, new ProfileCredentialsProvider())
  lazy val rds = RDSActions.createClient(Regions.EU_WEST_1, new ProfileCredentialsProvider())

  /**
   * Built once per JVM. Its plugins.sbt puts the packaged sbtaws jars from target, plus every
   * entry of target/runtime-classpath.txt, on the build's unmanaged classpath, and sbt's version
   * is pinned. Each sbt call then rewrites only build.sbt.
   */
  lazy val project: File = {
    val dir = Files.createTempDirectory("sbtaws-job").toFile
    val pluginJars = new File("target").listFiles.filter(_.getName.matches("sbtaws_.*\\.jar")).map(_.getAbsolutePath) ++
      read(new File("target/runtime-classpath.txt")).trim.split(File.pathSeparator)
    write(new File(dir, "project/build.properties"), "sbt.version=1.10.7\n")
    write(new File(dir, "project/plugins.sbt"),
      pluginJars.map(jar => s"""file("$jar")""").mkString("Compile / unmanagedJars ++= Seq(", ", ", ").classpath\n"))
    dir
  }

  def read(file: File): String = new String(Files.readAllBytes(file.toPath), UTF_8)

  def write(file: File, text: String): Unit = {
    // Missing parent folders are created first, e.g. project/ on the first write into a fresh
    // directory.
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(UTF_8))
  }

  /** Runs sbt with these commands on a build of these settings; returns its log. */
  def sbt(settings: String, commands: String*): String = {
    // Every call overwrites build.sbt: first the shared ECR settings, with the repository and
    // image named by the run id and tags 1.0 and latest, then the test's own settings, which come
    // later and so can override them.
    write(new File(project, "build.sbt"),
      s"""import org.evdafen.sbtaws._
         |Ecr / ecrRegion := com.amazonaws.regions.Regions.EU_WEST_1
         |Ecr / ecrRepository := ECRRepository("repo-$id")
         |Ecr / ecrDockerImage := DockerImage("app-$id:latest", Seq(DockerTag("1.0"), DockerTag("latest")))
         |$settings
         |""".stripMargin)
    // The commands go to the script as separate arguments, in order, with the project as working
    // directory. Stderr is merged into stdout so the returned log holds both.
    val builder = new ProcessBuilder((new File("stubs/sbt").getAbsolutePath +: commands).asJava)
      .directory(project)
      .redirectErrorStream(true)
    builder.environment.put("DOCKER_CONFIG", docker.getPath)
    val process = builder.start()
    // The whole output is read before waitFor, so the child never blocks on a full pipe. It is
    // printed so the log shows in the test output even when a later assertion fails.
    val log = Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    println(log)
    // A nonzero exit fails the test here, even if the expected messages were logged.
    assertEquals("sbt exit code", 0, process.waitFor())
    log
  }

  def assertLogged(log: String, lines: String*): Unit =
    // Each entry is matched as a substring, so it may appear anywhere in the log, not only as a
    // whole line.
    lines.foreach(line => assertTrue(s"not logged: $line", log.contains(line)))

  /** 100 tables whose names sort first, so a job's table is past the first page that ListTables gives. */
  lazy val fillerTables: Unit = (0 until 100).foreach(i => Try(dynamo.createTable(Seq(new AttributeDefinition("k", "S")).asJava,
    f"a-$i%03d", Seq(new KeySchemaElement("k", "HASH")).asJava, new ProvisionedThroughput(1L, 1L))))

  /**
   * Keyed by the identifier as RDS returns it, which is lower case, so the tests look up db-$id
   * for an instance configured as Db-$id.
   */
  def instances: Map[String, com.amazonaws.services.rds.model.DBInstance] =
    rds.describeDBInstances.getDBInstances.asScala.map(i => i.getDBInstanceIdentifier -> i).toMap

  def rdsInstance(name: String, dbName: Option[String]) =
    // Returns Scala source for one instance that is not multi-AZ and is publicly accessible. For
    // example, dbName Some("app") is written as Some("app"), and None as the literal None.
    s"""RDSInstanceDetails(20, "$name", "db.t3.micro", "postgres", false, "admin", "secret", true, ${dbName.map(n => s"""Some("$n")""").getOrElse("None")}, "gp2", Seq("sg-1", "sg-2"))"""
}

class JobsIT {
  import JobsIT._

  @Test def createBuckets(): Unit = {
    // Running the task twice covers both branches: the first run creates the bucket, and the
    // second finds that it exists.
    val log = sbt(s"""S3 / s3Buckets := Seq(S3Bucket("made-$id"))""", "s3:createBuckets", "s3:createBuckets")
    assertLogged(log, s"made-$id created", s"made-$id already exists")
    assertTrue(new File(s3Data, s"made-$id").isDirectory)
  }

  @Test def deleteBuckets(): Unit = {
    // The set command adds a bucket that was never created, so deleteBuckets meets one existing
    // bucket and one missing bucket.
    val log = sbt(s"""S3 / s3Buckets := Seq(S3Bucket("gone-$id"))""", "s3:createBuckets",
      s"""set S3 / s3Buckets += org.evdafen.sbtaws.S3Bucket("never-$id")""", "s3:deleteBuckets")
    assertLogged(log, s"Deleting gone-$id", s"No bucket with name never-$id found")
    assertFalse(new File(s3Data, s"gone-$id").exists)
  }

  @Test def createTables(): Unit = {
    // Forces the lazy filler tables, made at most once per JVM, before sbt lists tables.
    fillerTables
    val log = sbt(
      s"""DynamoDB / dynamoDBTables := Seq(DynamoTable("events-$id", DynamoAttributes(Map("user" -> "S", "at" -> "N")),
         |  DynamoKeySchemas(Map("user" -> "HASH", "at" -> "RANGE")), DynamoReadUnits(4), DynamoWriteUnits(2)))""".stripMargin,
      "dynamodb:createTables", "dynamodb:createTables")
    assertLogged(log, "Table created", "Table already exists")
    val table = dynamo.describeTable(s"events-$id").getTable
    assertEquals(Map("user" -> "HASH", "at" -> "RANGE"), table.getKeySchema.asScala.map(k => k.getAttributeName -> k.getKeyType).toMap)
    assertEquals(4L, table.getProvisionedThroughput.getReadCapacityUnits.longValue)
    assertEquals(2L, table.getProvisionedThroughput.getWriteCapacityUnits.longValue)
  }

  @Test def dropTables(): Unit = {
    fillerTables
    val log = sbt(
      s"""DynamoDB / dynamoDBTables := Seq(DynamoTable("old-$id", DynamoAttributes(Map("key" -> "S")),
         |  DynamoKeySchemas(Map("key" -> "HASH")), DynamoReadUnits(1), DynamoWriteUnits(1)))""".stripMargin,
      "dynamodb:createTables", "dynamodb:dropTables", "dynamodb:dropTables")
    assertLogged(log, s"Dropping table: old-$id", "table has not been created, nothing to drop")
    // describeTable fails for a table that no longer exists, so a failure here means the drop took
    // effect.
    assertTrue(Try(dynamo.describeTable(s"old-$id")).isFailure)
  }

  @Test def createInstances(): Unit = {
    // The first identifier has mixed case, to check that it is later found under its lower-case
    // form; one instance names a database and the other has none.
    val log = sbt(s"Rds / rdsInstances := Seq(${rdsInstance(s"Db-$id", Some("app"))}, ${rdsInstance(s"plain-$id", None)})",
      "rds:createInstances", "rds:createInstances")
    assertLogged(log, "Created RDS instance", s"Unable to create instance, Db-$id already exists")
    val created = instances(s"db-$id")
    assertEquals(("app", "db.t3.micro", "postgres", 20, "gp2", true), (created.getDBName, created.getDBInstanceClass,
      created.getEngine, created.getAllocatedStorage.intValue, created.getStorageType, created.getPubliclyAccessible.booleanValue))
    assertEquals(Seq("sg-1", "sg-2"), created.getVpcSecurityGroups.asScala.map(_.getVpcSecurityGroupId))
    assertNull(instances(s"plain-$id").getDBName)
  }

  @Test def deleteInstances(): Unit = {
    val log = sbt(s"Rds / rdsInstances := Seq(${rdsInstance(s"Old-$id", None)})", "rds:createInstances",
      "rds:deleteInstances", "rds:deleteInstances")
    // Both messages carry old-$id in lower case, though the setting says Old-$id; the second
    // delete must report the instance as missing.
    assertLogged(log, s"Removed RDS instance old-$id", s"Could not find instance old-$id to delete")
    assertFalse(instances.contains(s"old-$id"))
  }

  @Test def listInstances(): Unit = {
    val log = sbt(s"Rds / rdsInstances := Seq(${rdsInstance(s"listed-$id", Some("shop"))})", "rds:createInstances", "rds:listInstances")
    // Each listed field is matched on its own. The ARN is expected to combine the region, the
    // account above and the lower-case name.
    assertLogged(log, s"Name : listed-$id", "Status : available", s"ARN : arn:aws:rds:eu-west-1:$account:db:listed-$id",
      "DB Name : shop", "Intance type : db.t3.micro", "Allocated Storage : 20Gbs", "Storage type : gp2")
  }

  @Test def createRepository(): Unit = {
    val log = sbt("", "ecr:createRepository", "ecr:createRepository")
    // The second call fails, and the log must carry the exception's name as well as the plugin's
    // own message.
    assertLogged(log, s"URI: $registry/repo-$id", "Unable to create repository", "RepositoryAlreadyExistsException")
  }

  @Test def login(): Unit = {
    assertLogged(sbt("", "ecr:login"), "Login Succeeded", "Login success")
    // The docker script is expected to record each registry it logs into, one per line, in the
    // logins file.
    assertTrue(read(new File(docker, "logins")).linesIterator.contains(registry))
  }

  @Test def push(): Unit = {
    // Only the configured image is listed locally, so tagging unknown-$id, set later in the same
    // session, has no source image.
    write(new File(docker, "images"), s"app-$id:latest\n")
    val log = sbt("", "ecr:login", "ecr:push", s"""set Ecr / ecrDockerImage := org.evdafen.sbtaws.DockerImage("unknown-$id", Seq(org.evdafen.sbtaws.DockerTag("x")))""", "ecr:push")
    assertLogged(log, s"app-$id:latest pushed successfully", s"Tagging failed. Source image: unknown-$id")
    val pushed = read(new File(docker, "pushed")).linesIterator.toSet
    // Both configured tags of the first push must reach repo-$id in the registry.
    assertTrue(pushed.contains(s"$registry/repo-$id:1.0") && pushed.contains(s"$registry/repo-$id:latest"))
  }
}
