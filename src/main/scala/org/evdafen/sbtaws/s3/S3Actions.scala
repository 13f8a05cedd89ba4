package org.evdafen.sbtaws.s3

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.model.CreateBucketRequest
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import org.evdafen.sbtaws.S3Bucket
import sbt.Logger
import scala.collection.JavaConverters._

object S3Actions {

  /** Create s3 client
    * @param region the region to use
    * @param credentialsProvider the credentials provider
    */
  def createClient(region: Regions, credentialsProvider: AWSCredentialsProvider): AmazonS3 =
    AmazonS3ClientBuilder.standard
      .withRegion(region)
      .withCredentials(credentialsProvider)
      .build

  /** Build a createBucketRequest from the passed in configuration
    * @param buckets the buckets to request creation for
    */
  def buildRequests(buckets: Seq[S3Bucket]): Seq[CreateBucketRequest] =
    buckets.map(bucket => new CreateBucketRequest(bucket.name))

  /** Create s3 bucket
    * @param client the s3 client
    * @param request the bucket definition
    * @param logger the sbt logger
    */
  def createBucket(client: AmazonS3, request: CreateBucketRequest)(implicit logger: Logger): Unit = {
    logger.info(s"Creating bucket: ${request.getBucketName}")
    // Only buckets owned by the client's account are listed, so a name held by another account
    // passes this check and the create call then fails. A bucket already owned is left alone, so
    // repeated runs do not fail here.
    if (!client.listBuckets.asScala.exists(b => b.getName == request.getBucketName)) {
      client.createBucket(request)
      logger.info(s"${request.getBucketName} created")
    } else {
      logger.info(s"${request.getBucketName} already exists")
    }
  }

  /** Delete s3 bucket
    * @param client the s3 client
    * @param bucket the bucket definition
    * @param logger the sbt logger
    */
  def deleteBucket(client: AmazonS3, bucket: S3Bucket)(implicit logger: Logger): Unit =
    // A missing bucket is only logged, so deleting twice does not throw. S3 rejects deleting a
    // bucket that still holds objects.
    if (client.listBuckets.asScala.exists(b => b.getName == bucket.name)) {
      logger.info(s"Deleting ${bucket.name}")
      client.deleteBucket(bucket.name)
    } else {
      logger.info(s"No bucket with name ${bucket.name} found")
    }

}
