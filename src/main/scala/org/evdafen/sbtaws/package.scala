package org.evdafen

/**
 * These are plain data holders with no checks of their own. Read and write units accept zero or
 * negative amounts, and key schema values are not limited to HASH or RANGE. Attributes and key
 * schemas are Maps, so a repeated name keeps only one type, and the map's iteration order cannot
 * be relied on to tell the hash key from the range key; only the value does that. Being case
 * classes, two values with equal fields compare equal.
 */
package object sbtaws {

  /**
    * A Dynamo DB table representation
    * @param name The table name
    * @param attributes A map of attribute name to type
    * @param keySchemas Map of keyschemas attribute name to type (HASH, RANGE)
    * @param readUnits The number of read units
    * @param writeUnits The number of write units
    */
  final case class DynamoTable(
    name: String,
    attributes: DynamoAttributes,
    keySchemas: DynamoKeySchemas,
    readUnits: DynamoReadUnits,
    writeUnits: DynamoWriteUnits
  )

  /**
    * The attributes for a Dynamo table
    * @param attribute The map of attribute name to type
    */
  final case class DynamoAttributes(attribute: Map[String, String])

  /**
    * The Key Schemas for a Dynamo table
    * @param keyschema The map of keyschema name to type (HASH, RANGE)
    */
  final case class DynamoKeySchemas(keyschema: Map[String, String])

  /**
    * The read units for a Dynamo table
    * @param amount The number of read units
    */
  final case class DynamoReadUnits(amount: Long)

  /**
    * The write units for a Dynamo table
    * @param amount The number of write units
    */
  final case class DynamoWriteUnits(amount: Long)

  /**
    * An S3 Bucket
    * @param name The name of the bucket
    */
  final case class S3Bucket(name: String)

  /**
    * AN Elastic Container Repository
    * @param name The name of the repository
    */
  final case class ECRRepository(name: String)

  /**
    * A Docker image to push to ECR
    * @param name The image to push
    * @param tags The tags to apply to the image
    */
  final case class DockerImage(name: String, tags: Seq[DockerTag])

  /**
    * Tag to use when pushing an image to ECR
    * @param name The name of the tag
    */
  final case class DockerTag(name: String)

  /**
    * RDS instance details
    * @param allocatedStorageGB The size of the database in gigabytes
    * @param instanceName The code used to identify the RDS Instance
    * @param instanceType The database class of the instance
    * @param instanceEngine The RDBMS Engine of the instance
    * @param isMultiAZ Specifies if the DB instance is a Multi-AZ deployment
    * @param masterUsername The master username of the DB instance
    * @param masterPassword The master password for the DB instance
    * @param publiclyAccessible Indicates whether the DB instance is an Internet-facing instance
    * @param databaseName The name of the database to create when the DB instance is created
    * @param storageType The storage type to be associated with the DB instance
    * @param securityGroups Security groups to apply to the database instance
    */
  case class RDSInstanceDetails(
    allocatedStorageGB: Int,
    instanceName: String,
    instanceType: String,
    instanceEngine: String,
    isMultiAZ: Boolean,
    masterUsername: String,
    masterPassword: String,
    publiclyAccessible: Boolean,
    databaseName: Option[String],
    storageType: String,
    securityGroups: Seq[String]
  )
}
