/*
 * An sbt plugin that switches on for every JVM project and adds settings for a region and a list
 * of tables under a "dynamodb" configuration, along with two tasks. Both tasks read those settings
 * and build a DynamoDB client from the local credential profile. One then creates each table from
 * a request built from its definition, and the other drops each table by name, logging to the
 * task's stream.
 */
package org.evdafen.sbtaws

import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.regions.Regions
import org.evdafen.sbtaws.dynamo.DynamoDbActions
import sbt.Keys.streams
import sbt._

object DynamoPlugin extends AutoPlugin {

  override def requires = plugins.JvmPlugin

  /**
    * Enabled automatically once its requirements are met
   **/
  override def trigger: PluginTrigger = allRequirements

  /**
   * Both tasks share this one provider and build a fresh client from it on each run.
   */
  val awsCredentials = new ProfileCredentialsProvider()

  /**
    * Keys that users can use to configure tasks
   **/
  object autoImport {

    /**
     * Every setting and task is scoped to this configuration, so the tasks are run as
     * dynamodb:createTables and dynamodb:dropTables.
     */
    lazy val DynamoDB = config("dynamodb")

    lazy val dynamoDBRegion = SettingKey[Regions]("dynamoDBRegion", "Amazon EC2 region.")

    lazy val dynamoDBTables = SettingKey[Seq[DynamoTable]]("dynamoDBTables", "a collection of dynamo tables to create")

    lazy val createTables = TaskKey[Unit]("createTables", "Create the dynamoDB tables")

    lazy val dropTables = TaskKey[Unit]("dropTables", "Drop the dynamoDB tables")
  }

  import autoImport._

  /**
    * Settings to be added to projects that enable this plugin
   **/
  override lazy val projectSettings: Seq[Def.Setting[_]] = inConfig(DynamoDB)(dynamoSettings)

  /**
    * Settings to be added to the DynamoDB configuration
   **/
  lazy val dynamoSettings = Seq(
    dynamoDBRegion := Regions.EU_WEST_1,
    dynamoDBTables := Seq(),
    createTables := {
      val tables = dynamoDBTables.value
      val region = dynamoDBRegion.value
      val consoleLog = streams.value.log

      val client = DynamoDbActions.createClient(region, awsCredentials)
      // Every request is built before the first create call. With the default empty table list,
      // neither step does anything.
      val requests = tables.map(DynamoDbActions.buildRequest(_)(consoleLog))
      requests.foreach(DynamoDbActions.createTable(client, _)(consoleLog))
    },
    dropTables := {
      val tables = dynamoDBTables.value
      val region = dynamoDBRegion.value
      val consoleLog = streams.value.log

      val client = DynamoDbActions.createClient(region, awsCredentials)
      // Dropping needs only each table's name; the other fields of the definition are not used
      // here.
      tables.foreach(table => DynamoDbActions.dropTable(client, table.name)(consoleLog))
    }
  )
}
