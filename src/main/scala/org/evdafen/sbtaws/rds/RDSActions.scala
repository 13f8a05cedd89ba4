/*
 * Wraps the AWS SDK RDS client for sbt tasks. createClient builds a client, buildRequest turns an
 * RDSInstanceDetails into a CreateDBInstanceRequest for createInstance, and deleteInstance and
 * listInstances take just the client. Each reports through the implicit sbt Logger. Create and
 * delete first read instance identifiers from describeDBInstances and send their request only when
 * the name is absent or present respectively; otherwise they log an error instead of throwing.
 */
package org.evdafen.sbtaws.rds

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.rds.AmazonRDS
import com.amazonaws.services.rds.AmazonRDSClientBuilder
import com.amazonaws.services.rds.model._
import org.evdafen.sbtaws.RDSInstanceDetails
import sbt.Logger
import scala.collection.JavaConverters._

object RDSActions {

  /**
   * The client is bound to one region, so create, delete and list only see instances there.
   */
  def createClient(region: Regions, credentialsProvider: AWSCredentialsProvider): AmazonRDS =
    AmazonRDSClientBuilder.standard.withRegion(region).withCredentials(credentialsProvider).build()

  /**
    * Build the CreateDBInstanceRequest object from the provided details
    */
  def buildRequest(rdsInstanceDetails: RDSInstanceDetails)(implicit logger: Logger): CreateDBInstanceRequest = {
    val request = new CreateDBInstanceRequest()
    // Every field is logged except masterPassword, which only goes onto the request.
    logger.info(
      s"""
         |Creating RDS instance:
         | Instance Name:  ${rdsInstanceDetails.instanceName}
         | Instance type: ${rdsInstanceDetails.instanceType}
         | Engine: ${rdsInstanceDetails.instanceEngine}
         | DBName: ${rdsInstanceDetails.databaseName match {
           case Some(dbname) => dbname
           case None => "Not set"
         }}
         | Allocated Storage :${rdsInstanceDetails.allocatedStorageGB} Gbs
         | MultiAZ: ${rdsInstanceDetails.isMultiAZ}
         | Username: ${rdsInstanceDetails.masterUsername}
         | publicly accessible: ${rdsInstanceDetails.publiclyAccessible}
         | VPC SecurityGroups ${rdsInstanceDetails.securityGroups.mkString(",")}
         """.stripMargin
    )
    request.setAllocatedStorage(rdsInstanceDetails.allocatedStorageGB)
    request.setDBInstanceIdentifier(rdsInstanceDetails.instanceName)
    request.setDBInstanceClass(rdsInstanceDetails.instanceType)
    request.setEngine(rdsInstanceDetails.instanceEngine)
    request.setMultiAZ(rdsInstanceDetails.isMultiAZ)
    request.setMasterUsername(rdsInstanceDetails.masterUsername)
    request.setMasterUserPassword(rdsInstanceDetails.masterPassword)
    request.setPubliclyAccessible(rdsInstanceDetails.publiclyAccessible)
    // With None the DBName field stays unset rather than set to an empty string.
    rdsInstanceDetails.databaseName match {
      case Some(dbName) => request.setDBName(dbName)
      case None => ()
    }
    request.setStorageType(rdsInstanceDetails.storageType)
    request.setVpcSecurityGroupIds(rdsInstanceDetails.securityGroups.asJava)
    request
  }

  /**
    * Create a new RDS instance
    */
  def createInstance(request: CreateDBInstanceRequest, client: AmazonRDS)(implicit logger: Logger): Unit =
    // The name is lowercased because RDS stores identifiers in lowercase; a request for "MyDb"
    // matches an existing "mydb" and is refused.
    if (client.describeDBInstances.getDBInstances.asScala
          .map(_.getDBInstanceIdentifier)
          .contains(request.getDBInstanceIdentifier.toLowerCase)) {
      logger.error(s"Unable to create instance, ${request.getDBInstanceIdentifier} already exists")
    } else {
      client.createDBInstance(request)
      // The SDK call returns once RDS accepts the request, so the instance may still be
      // provisioning.
      logger.info("Created RDS instance")
    }

  /**
    * Delete an existing RDS instance
    */
  def deleteInstance(instanceName: String, client: AmazonRDS)(implicit logger: Logger): Unit = {
    val request = new DeleteDBInstanceRequest()
    request.setDBInstanceIdentifier(instanceName)
    // Skipping the final snapshot means no snapshot identifier is needed, and the instance's data
    // is not kept.
    request.setSkipFinalSnapshot(true)
    // Unlike createInstance, the name is compared exactly as given, so its case must match the
    // stored identifier.
    if (client.describeDBInstances.getDBInstances.asScala
          .map(_.getDBInstanceIdentifier)
          .contains(request.getDBInstanceIdentifier)) {
      client.deleteDBInstance(request)
      logger.info(s"Removed RDS instance $instanceName")
    } else {
      logger.error(s"Could not find instance $instanceName to delete")
    }
  }

  /**
    * Log the details of every RDS instance
    */
  def listInstances(client: AmazonRDS)(implicit logger: Logger): Unit = {
    // One block is logged per instance returned; with no instances nothing is logged.
    val instances = client.describeDBInstances()
    val result: Seq[DBInstance] = instances.getDBInstances.asScala
    result.foreach(
      i =>
        logger.info(
          s"""
           |RDS INSTANCE:
           |Name : ${i.getDBInstanceIdentifier}
           |Public : ${i.getPubliclyAccessible}
           |Status : ${i.getDBInstanceStatus}
           |ARN : ${i.getDBInstanceArn}
           |Endpoint : ${i.getEndpoint}
           |Port :  ${i.getDbInstancePort}
           |DB Name : ${i.getDBName}
           |Intance type : ${i.getDBInstanceClass}
           |Engine: ${i.getEngine}
           |MultiAZ : ${i.getMultiAZ}
           |Allocated Storage : ${i.getAllocatedStorage}Gbs
           |Storage type : ${i.getStorageType}
           |Availability Zone : ${i.getAvailabilityZone}
           |-------------
         """.stripMargin
      )
    )
  }
}
