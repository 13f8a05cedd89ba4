import com.amazonaws.regions.Regions
import org.evdafen.sbtaws._

name := "sbtaws-example"

S3 / s3Buckets := Seq(S3Bucket("example-assets"), S3Bucket("example-logs"))

DynamoDB / dynamoDBTables := Seq(
  DynamoTable(
    "example-users",
    DynamoAttributes(Map("userId" -> "S")),
    DynamoKeySchemas(Map("userId" -> "HASH")),
    DynamoReadUnits(5),
    DynamoWriteUnits(5)
  ),
  DynamoTable(
    "example-events",
    DynamoAttributes(Map("userId" -> "S", "timestamp" -> "N")),
    DynamoKeySchemas(Map("userId" -> "HASH", "timestamp" -> "RANGE")),
    DynamoReadUnits(10),
    DynamoWriteUnits(2)
  )
)

Rds / rdsInstances := Seq(
  RDSInstanceDetails(20, "example-db", "db.t3.micro", "postgres", isMultiAZ = false, "admin", "example-password",
    publiclyAccessible = false, Some("example"), "gp2", Seq("sg-0123456789abcdef0")),
  RDSInstanceDetails(50, "example-replica", "db.t3.small", "mysql", isMultiAZ = true, "admin", "example-password",
    publiclyAccessible = true, None, "gp3", Seq("sg-0123456789abcdef0", "sg-0fedcba9876543210"))
)

// EcrPlugin sets no defaults: these three keys must be set in every project that loads it.
Ecr / ecrRegion := Regions.EU_WEST_1
Ecr / ecrRepository := ECRRepository("sbtaws-example")
Ecr / ecrDockerImage := DockerImage("sbtaws-example:latest", Seq(DockerTag("1.0.0"), DockerTag("latest")))
