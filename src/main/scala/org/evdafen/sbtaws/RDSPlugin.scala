/*
 * An sbt auto-plugin whose tasks, under the "rds" configuration, create, delete or list RDS
 * instances in one region through RDSActions. The region and the list of instance details come
 * from settings. Each task builds its own client from that region and the shared credentials
 * provider.
 */
package org.evdafen.sbtaws

import org.evdafen.sbtaws.rds.RDSActions
import sbt.Keys._
import sbt._

object RDSPlugin extends AutoPlugin {

  /**
   * A single profile-based credentials provider shared by every task.
   */
  val awsCredentials = new com.amazonaws.auth.profile.ProfileCredentialsProvider()

  override def requires = plugins.JvmPlugin
  /**
   * Because JvmPlugin is required and the trigger is allRequirements, the plugin turns on for
   * every JVM project without enablePlugins.
   */
  override def trigger = allRequirements

  //Exposed keys
  object autoImport {

    lazy val Rds = config("rds")

    //configurations
    lazy val rdsRegion = SettingKey[com.amazonaws.regions.Regions]("rdsRegion", "Amazon EC2 region.")
    lazy val rdsInstances = SettingKey[Seq[RDSInstanceDetails]]("rdsInstances", "a collection of RDS instances to create")

    //tasks
    lazy val createInstances = TaskKey[Unit]("createInstances", "Create the RDS instances")
    lazy val deleteInstances = TaskKey[Unit]("deleteInstances", "Delete the RDS instances")
    lazy val listInstances = TaskKey[Unit]("listInstances", "list all RDS instances")

  }

  import autoImport._

  /**
   * Every key is scoped to Rds, so users set and run them with the rds: prefix.
   */
  override lazy val projectSettings = inConfig(Rds)(rdsSettings)
  lazy val rdsSettings = Seq(
    rdsRegion := com.amazonaws.regions.Regions.EU_WEST_1,
    rdsInstances := Nil,
    createInstances := {
      val instances = rdsInstances.value
      val region = rdsRegion.value
      val logger = streams.value.log
      val client = RDSActions.createClient(region, awsCredentials)
      instances.foreach { instance =>
        val request = RDSActions.buildRequest(instance)(logger)
        RDSActions.createInstance(request, client)(logger)
      }
    },
    deleteInstances := {
      val instances = rdsInstances.value
      val region = rdsRegion.value
      val logger = streams.value.log
      val client = RDSActions.createClient(region, awsCredentials)
      instances.foreach { instance =>
        // The name is lower-cased first, so "MyDb" and "mydb" delete the same instance.
        RDSActions.deleteInstance(instance.instanceName.toLowerCase, client)(logger)
      }
    },
    listInstances := {
      val region = rdsRegion.value
      val logger = streams.value.log
      RDSActions.listInstances(RDSActions.createClient(region, awsCredentials))(logger)
    }
  )
}
