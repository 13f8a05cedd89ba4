/*
 * Unit tests that check, with no network, how DynamoDbActions and RDSActions turn plugin settings
 * into SDK requests and how EcrActions.getDockerCredentials reads a token. For the ECR checks the
 * client is an in-process AbstractAmazonECR whose token is the base64 of a given plain string, so
 * decoding is tested on known input.
 */
package org.evdafen.sbtaws

import java.util.Base64

import com.amazonaws.services.dynamodbv2.model.{AttributeDefinition, KeySchemaElement}
import com.amazonaws.services.ecr.AbstractAmazonECR
import com.amazonaws.services.ecr.model.{AuthorizationData, GetAuthorizationTokenRequest, GetAuthorizationTokenResult}
import org.evdafen.sbtaws.dynamo.DynamoDbActions
import org.evdafen.sbtaws.ecr.{DockerCredentials, EcrActions}
import org.evdafen.sbtaws.rds.RDSActions
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The rules the jobs rest on: how requests are built from the settings and how a token is read. */
class ActionsTest {
  /**
   * Logger.Null is the implicit logger here, so any logging done during these calls prints
   * nothing.
   */
  implicit val logger: sbt.util.Logger = sbt.util.Logger.Null

  @Test def dynamoRequestTakesAttributesKeysAndReadThenWriteUnits(): Unit = {
    val table = DynamoTable("events", DynamoAttributes(Map("id" -> "S", "at" -> "N")),
      DynamoKeySchemas(Map("id" -> "HASH", "at" -> "RANGE")), DynamoReadUnits(7), DynamoWriteUnits(3))
    val request = DynamoDbActions.buildRequest(table)
    assertEquals("events", request.getTableName)
    // Attributes and key schemas are compared as sets, so the test holds whatever order the
    // request lists them in, since a Map gives no fixed order.
    assertEquals(Set(new AttributeDefinition("id", "S"), new AttributeDefinition("at", "N")),
      request.getAttributeDefinitions.asScala.toSet)
    assertEquals(Set(new KeySchemaElement("id", "HASH"), new KeySchemaElement("at", "RANGE")),
      request.getKeySchema.asScala.toSet)
    // The units are java.lang.Long, hence longValue before comparing with 7L and 3L.
    assertEquals(7L, request.getProvisionedThroughput.getReadCapacityUnits.longValue)
    assertEquals(3L, request.getProvisionedThroughput.getWriteCapacityUnits.longValue)
  }

  @Test def rdsRequestLeavesDbNameUnsetForNoneAndSetsSecurityGroups(): Unit = {
    def details(dbName: Option[String]) =
      RDSInstanceDetails(20, "Db1", "db.t3.micro", "postgres", isMultiAZ = true, "admin", "secret",
        publiclyAccessible = false, dbName, "gp2", Seq("sg-1", "sg-2"))
    val request = RDSActions.buildRequest(details(None))
    assertNull(request.getDBName)
    assertEquals(Seq("sg-1", "sg-2"), request.getVpcSecurityGroupIds.asScala)
    assertEquals("Db1", request.getDBInstanceIdentifier)
    assertEquals("secret", request.getMasterUserPassword)
    assertEquals("app", RDSActions.buildRequest(details(Some("app"))).getDBName)
  }

  /**
   * getAuthorizationToken returns one AuthorizationData holding the base64 of the given text;
   * every other method keeps AbstractAmazonECR's behaviour of throwing
   * UnsupportedOperationException.
   */
  private def ecrWithToken(decoded: String) = new AbstractAmazonECR {
    override def getAuthorizationToken(request: GetAuthorizationTokenRequest): GetAuthorizationTokenResult =
      new GetAuthorizationTokenResult().withAuthorizationData(
        new AuthorizationData().withAuthorizationToken(Base64.getEncoder.encodeToString(decoded.getBytes("UTF-8"))))
  }

  @Test def dockerCredentialsComeFromTheDecodedToken(): Unit =
    assertEquals(DockerCredentials("user", "secret"),
      EcrActions.getDockerCredentials(ecrWithToken("user:secret"), new GetAuthorizationTokenRequest))

  /**
   * Splitting user:secret:more on ':' gives three parts, not two, and getDockerCredentials is
   * expected to reject that with IllegalStateException.
   */
  @Test(expected = classOf[IllegalStateException])
  def aTokenThatDoesNotSplitInTwoThrows(): Unit =
    EcrActions.getDockerCredentials(ecrWithToken("user:secret:more"), new GetAuthorizationTokenRequest)
}
