package org.evdafen.sbtaws.dynamo

import org.evdafen.sbtaws.DynamoTable
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.Regions
import scala.collection.JavaConverters._
import com.amazonaws.services.dynamodbv2.model._
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB
import com.amazonaws.services.dynamodbv2.document.DynamoDB
import sbt.Logger

object DynamoDbActions {

  /**
    * Create an amazon dynamoDB client
    * @param region the region the table is to be created in
    * @param credentialsProvider credentials to use to create the table
    * @return A dynamodb client
    */
  def createClient(region: Regions, credentialsProvider: AWSCredentialsProvider): AmazonDynamoDB =
    AmazonDynamoDBClientBuilder
      .standard()
      .withRegion(region)
      .withCredentials(credentialsProvider)
      .build()

  /**
    * Builds a create table request from config
    * @param table the table from the config
    * @param logger a logger
    * @return a create table request
    */
  def buildRequest(table: DynamoTable)(implicit logger: Logger): CreateTableRequest = {
    logger.info(s"""
                   |Creating DynamoDB Table ${table.name}
                   |Provisioned capacity : ${table.readUnits.amount} (read), ${table.writeUnits.amount} (write)
                   |Attributes: ${table.attributes.attribute.keySet.mkString(", ")}
                   |Keys : ${table.keySchemas.keyschema.keySet.mkString(", ")}
      """.stripMargin)

    val provisionedThroughput =
      // Read units come first, then write units.
      new ProvisionedThroughput(table.readUnits.amount, table.writeUnits.amount)
    // Each map key is an attribute name and its value the attribute type, so names cannot repeat.
    val attributeDefinitions = table.attributes.attribute
      .keySet
      .map { key =>
        new AttributeDefinition(key, table.attributes.attribute(key))
      }
      .asJava
    val keySchemas = table.keySchemas.keyschema
      .keySet
      .map { key =>
        new KeySchemaElement(key, table.keySchemas.keyschema(key))
      }
      .asJava

    val createTableRequest = new CreateTableRequest()
    createTableRequest.setTableName(table.name)
    createTableRequest.setAttributeDefinitions(attributeDefinitions)
    createTableRequest.setKeySchema(keySchemas)
    createTableRequest.setProvisionedThroughput(provisionedThroughput)

    createTableRequest
  }

  /**
    * Create a table if the table does not exist
    * @param dynamoClient client with which to create the table
    * @param createTableRequest the table to create
    * @param logger a logger
    */
  def createTable(dynamoClient: AmazonDynamoDB, createTableRequest: CreateTableRequest)(implicit logger: Logger): Unit =
    // Checking first keeps reruns harmless: an existing table is only logged, whereas createTable
    // on an existing name throws ResourceInUseException.
    if (new DynamoDB(dynamoClient).listTables.asScala.exists(_.getTableName == createTableRequest.getTableName)) {
      logger.info("Table already exists")
    } else {
      // CreateTable returns while the table is still CREATING, so it may not yet accept reads or
      // writes.
      dynamoClient.createTable(createTableRequest)
      logger.info("Table created")
    }

  /**
    * Drop a dynamoDb table
    * @param dynamoClient Client to use to drop the table
    * @param tableName Name of the table to drop
    * @param logger a logger
    */
  def dropTable(dynamoClient: AmazonDynamoDB, tableName: String)(implicit logger: Logger): Unit =
    // A missing table is only logged; deleteTable on an unknown name would throw
    // ResourceNotFoundException.
    if (new DynamoDB(dynamoClient).listTables.asScala.exists(_.getTableName == tableName)) {
      logger.info(s"Dropping table: $tableName")
      // Deletion is asynchronous, so the table can still be listed as DELETING after this returns.
      dynamoClient.deleteTable(tableName)
      logger.info("Table dropped")
    } else {
      logger.info("table has not been created, nothing to drop")
    }

}
