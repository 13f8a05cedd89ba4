/*
 * Adds s3-scoped sbt tasks that create or delete a configured list of S3 buckets; each task reads
 * the region and bucket settings, builds a client with the shared profile credentials, and hands
 * every bucket to S3Actions with the task's logger.
 */
package org.evdafen.sbtaws

import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.regions.Regions
import org.evdafen.sbtaws.s3.S3Actions
import sbt.Keys._
import sbt._

/** sbt plugin for S3 operations
  */
object S3Plugin extends AutoPlugin {
  /**
   * Both tasks share this one provider, which reads credentials from the local AWS profile.
   */
  val awsCredentials = new ProfileCredentialsProvider()

  override def requires = sbt.plugins.JvmPlugin
  /**
   * With allRequirements, every project that has JvmPlugin gets this plugin without calling
   * enablePlugins.
   */
  override def trigger = allRequirements

  object autoImport {
    lazy val S3            = config("s3")
    lazy val s3Region      = SettingKey[Regions]("s3Region", "Amazon EC2 region.")
    lazy val s3Buckets     = SettingKey[Seq[S3Bucket]]("s3Buckets", "a collection of s3 buckets to create")
    lazy val createBuckets = TaskKey[Unit]("createBuckets", "Create the s3 bucket")
    lazy val deleteBuckets = TaskKey[Unit]("deleteBuckets", "Delete the s3 bucket")
  }
  import autoImport._

  override lazy val projectSettings: Seq[Def.Setting[_]] =
    // The settings exist only in the s3 configuration, so the tasks run as s3:createBuckets and
    // s3:deleteBuckets.
    inConfig(S3)(s3Settings)

  lazy val s3Settings = Seq(
    s3Region := Regions.EU_WEST_1,
    s3Buckets := Nil,
    createBuckets := {
      val buckets = s3Buckets.value
      val region  = s3Region.value
      val logger  = streams.value.log
      val client  = S3Actions.createClient(region, awsCredentials)
      // Requests are built for all buckets before any is created; with the default Nil, nothing is
      // created.
      val requests = S3Actions.buildRequests(buckets)
      requests.foreach(request => S3Actions.createBucket(client, request)(logger))
    },
    deleteBuckets := {
      val buckets = s3Buckets.value
      val region  = s3Region.value
      val logger  = streams.value.log
      val client  = S3Actions.createClient(region, awsCredentials)
      // Deletion passes each S3Bucket straight to deleteBucket, with no request step.
      buckets.foreach(name => S3Actions.deleteBucket(client, name)(logger))
    }
  )

}
