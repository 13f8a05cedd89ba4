/*
 * Stand-in for AWS STS, Amazon ECR and Amazon RDS: one small HTTPS server that speaks the SDK's wire
 * protocols for just the calls the plugin makes (STS GetCallerIdentity; ECR CreateRepository and
 * GetAuthorizationToken; RDS CreateDBInstance, DescribeDBInstances and DeleteDBInstance). State is
 * kept in memory. Not part of the plugin: stubs/start runs it.
 *
 * Arguments: port region credentials-file keystore.p12 keystore-password
 */
import java.io.{File, FileInputStream}
import java.net.{InetSocketAddress, URLDecoder}
import java.security.KeyStore
import java.util.{Base64, UUID}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}

import scala.collection.mutable
import scala.io.Source

object AwsStub {
  final case class Profile(name: String, keyId: String, account: String)
  final case class Failure(status: Int, code: String, message: String) extends Exception(message)

  def main(args: Array[String]): Unit = {
    val Array(port, region, credentialsFile, keystore, password) = args
    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port.toInt), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password.toCharArray)))
    val stub = new AwsStub(region, profiles(credentialsFile))
    server.createContext("/", (exchange: HttpExchange) => stub.handle(exchange))
    server.start()
  }

  def sslContext(keystore: String, password: Array[Char]): SSLContext = {
    val store = KeyStore.getInstance("PKCS12")
    store.load(new FileInputStream(keystore), password)
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keys.init(store, password)
    val context = SSLContext.getInstance("TLS")
    context.init(keys.getKeyManagers, null, null)
    context
  }

  /** The profiles of an AWS credentials file that name an access key and an account ID. */
  def profiles(file: String): Seq[Profile] = {
    val sections = mutable.LinkedHashMap[String, mutable.Map[String, String]]()
    var current = mutable.Map[String, String]()
    for (line <- Source.fromFile(new File(file)).getLines().map(_.trim) if line.nonEmpty && !line.startsWith("#")) {
      if (line.startsWith("[")) {
        current = mutable.Map()
        sections(line.stripPrefix("[").stripSuffix("]").trim) = current
      } else line.split("=", 2) match {
        case Array(key, value) => current(key.trim) = value.trim
        case _                 => ()
      }
    }
    for {
      (name, values) <- sections.toSeq
      keyId          <- values.get("aws_access_key_id")
      account        <- values.get("aws_account_id")
    } yield Profile(name, keyId, account)
  }

  def xmlEscape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

class AwsStub(region: String, profiles: Seq[AwsStub.Profile]) {
  import AwsStub._

  private val CredentialScope = """Credential=([^/]+)/[^/]+/[^/]+/([^/]+)/aws4_request""".r.unanchored
  private val repositories = mutable.LinkedHashSet[String]()
  private val instances = mutable.LinkedHashMap[String, Map[String, String]]()

  def handle(exchange: HttpExchange): Unit = synchronized {
    val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    val (service, keyId) = Option(exchange.getRequestHeaders.getFirst("Authorization")) match {
      case Some(CredentialScope(key, name)) => (name, key)
      case _                                => ("", "")
    }
    val json = service == "ecr"
    val (status, reply) =
      try {
        // A caller is matched to a profile only by the access key ID in the Authorization header;
        // the signature is never checked here, whereas AWS verifies the SigV4 signature and
        // rejects a mismatch.
        val profile = profiles
          .find(_.keyId == keyId)
          .getOrElse(throw Failure(403, "InvalidClientTokenId", "The security token included in the request is invalid."))
        service match {
          case "sts" => 200 -> sts(form(body), profile)
          case "ecr" => 200 -> ecr(exchange.getRequestHeaders.getFirst("X-Amz-Target"), body, profile)
          case "rds" => 200 -> rds(form(body), profile)
          case other => throw Failure(400, "UnknownService", s"No stand-in for service '$other'")
        }
      } catch {
        case Failure(code, name, message) if json =>
          code -> s"""{"__type":"$name","message":"$message"}"""
        case Failure(code, name, message) =>
          code -> s"<ErrorResponse><Error><Type>Sender</Type><Code>$name</Code><Message>${xmlEscape(message)}</Message></Error><RequestId>${UUID.randomUUID}</RequestId></ErrorResponse>"
      }
    val bytes = reply.getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", if (json) "application/x-amz-json-1.1" else "text/xml")
    exchange.getResponseHeaders.set("x-amzn-RequestId", UUID.randomUUID.toString)
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def form(body: String): Map[String, String] =
    body.split("&").filter(_.nonEmpty).map { pair =>
      val Array(key, value) = (pair.split("=", 2) :+ "").take(2).map(URLDecoder.decode(_, "UTF-8"))
      key -> value
    }.toMap

  private def queryReply(action: String, namespace: String, result: String): String =
    s"""<${action}Response xmlns="$namespace"><${action}Result>$result</${action}Result><ResponseMetadata><RequestId>${UUID.randomUUID}</RequestId></ResponseMetadata></${action}Response>"""

  private def sts(params: Map[String, String], profile: Profile): String = params.get("Action") match {
    case Some("GetCallerIdentity") =>
      queryReply("GetCallerIdentity", "https://sts.amazonaws.com/doc/2011-06-15/",
        s"<Arn>arn:aws:iam::${profile.account}:user/${xmlEscape(profile.name)}</Arn><UserId>${profile.keyId}</UserId><Account>${profile.account}</Account>")
    case action => throw Failure(400, "InvalidAction", s"No stand-in for STS action $action")
  }

  private def jsonField(body: String, name: String): Option[String] =
    s""""$name"\\s*:\\s*"([^"]*)"""".r.findFirstMatchIn(body).map(_.group(1))

  private def ecr(target: String, body: String, profile: Profile): String = {
    val registry = s"${profile.account}.dkr.ecr.$region.amazonaws.com"
    Option(target).map(_.stripPrefix("AmazonEC2ContainerRegistry_V20150921.")) match {
      case Some("CreateRepository") =>
        val name = jsonField(body, "repositoryName").getOrElse(throw Failure(400, "InvalidParameterException", "repositoryName is required"))
        if (!repositories.add(name))
          throw Failure(400, "RepositoryAlreadyExistsException",
            s"The repository with name '$name' already exists in the registry with id '${profile.account}'")
        s"""{"repository":{"repositoryName":"$name","registryId":"${profile.account}","repositoryArn":"arn:aws:ecr:$region:${profile.account}:repository/$name","repositoryUri":"$registry/$name","createdAt":${System.currentTimeMillis / 1000}}}"""
      case Some("GetAuthorizationToken") =>
        val token = Base64.getEncoder.encodeToString(s"AWS:${UUID.randomUUID}".getBytes("UTF-8"))
        s"""{"authorizationData":[{"authorizationToken":"$token","expiresAt":${System.currentTimeMillis / 1000 + 43200},"proxyEndpoint":"https://$registry"}]}"""
      case other => throw Failure(400, "UnknownOperationException", s"No stand-in for ECR operation $other")
    }
  }

  private def rds(params: Map[String, String], profile: Profile): String = {
    def reply(action: String, result: String) = queryReply(action, "http://rds.amazonaws.com/doc/2014-10-31/", result)
    def identifier = params.getOrElse("DBInstanceIdentifier", "").toLowerCase
    params.get("Action") match {
      // A new instance is listed as available at once here, while RDS reports it as creating until
      // provisioning finishes.
      case Some("CreateDBInstance") =>
        if (instances.contains(identifier))
          throw Failure(400, "DBInstanceAlreadyExists", s"DB instance already exists: $identifier")
        val fields = Seq("DBInstanceClass", "Engine", "AllocatedStorage", "MultiAZ", "MasterUsername", "PubliclyAccessible", "DBName", "StorageType")
        val port = if (params.get("Engine").exists(_.startsWith("postgres"))) "5432" else "3306"
        instances(identifier) = fields.flatMap(field => params.get(field).map(field -> _)).toMap ++ Map(
          "DBInstanceIdentifier" -> identifier,
          "DBInstanceStatus"     -> "available",
          "DBInstanceArn"        -> s"arn:aws:rds:$region:${profile.account}:db:$identifier",
          "AvailabilityZone"     -> s"${region}a",
          "DbInstancePort"       -> port,
          "VpcSecurityGroups" -> params.toSeq
            .collect { case (key, id) if key.startsWith("VpcSecurityGroupIds.") => key.split('.').last.toInt -> id }
            .sorted.map(_._2).mkString(",")
        )
        reply("CreateDBInstance", instanceXml(instances(identifier)))
      case Some("DescribeDBInstances") =>
        // Every request parameter is ignored here, so all instances come back in one page; RDS
        // instead filters by DBInstanceIdentifier and pages by MaxRecords.
        reply("DescribeDBInstances", s"<DBInstances>${instances.values.map(instanceXml).mkString}</DBInstances>")
      case Some("DeleteDBInstance") =>
        // The instance vanishes at once in this stub, while RDS keeps listing it with status
        // deleting until removal finishes.
        val instance = instances.remove(identifier).getOrElse(throw Failure(404, "DBInstanceNotFound", s"DBInstance $identifier not found."))
        reply("DeleteDBInstance", instanceXml(instance.updated("DBInstanceStatus", "deleting")))
      case action => throw Failure(400, "InvalidAction", s"No stand-in for RDS action $action")
    }
  }

  private def instanceXml(instance: Map[String, String]): String =
    instance.map {
      case ("DbInstancePort", port) =>
        s"<DbInstancePort>$port</DbInstancePort><Endpoint><Address>${instance("DBInstanceIdentifier")}.stub.$region.rds.amazonaws.com</Address><Port>$port</Port></Endpoint>"
      case ("VpcSecurityGroups", ids) =>
        ids.split(",").filter(_.nonEmpty).map { id =>
          s"<VpcSecurityGroupMembership><VpcSecurityGroupId>${xmlEscape(id)}</VpcSecurityGroupId><Status>active</Status></VpcSecurityGroupMembership>"
        }.mkString("<VpcSecurityGroups>", "", "</VpcSecurityGroups>")
      case (field, value) => s"<$field>${xmlEscape(value)}</$field>"
    }.mkString("<DBInstance>", "", "</DBInstance>")
}
