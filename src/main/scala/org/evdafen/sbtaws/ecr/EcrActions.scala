/*
 * Publishes locally built images to an ECR registry by combining the AWS SDK with the docker
 * command line. An STS client supplies the account id. An ECR client creates repositories and
 * returns an authorization token, which is decoded into docker credentials. The account id and
 * region build the registry host that both login and pushDockerImage address. Non-zero docker exit
 * codes and non-fatal repository creation errors are logged rather than thrown.
 */
package org.evdafen.sbtaws.ecr

import java.util.Base64

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.regions.{Region, Regions}
import com.amazonaws.services.ecr.model.{CreateRepositoryRequest, GetAuthorizationTokenRequest}
import com.amazonaws.services.ecr.{AmazonECR, AmazonECRClientBuilder}
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest
import com.amazonaws.services.securitytoken.{AWSSecurityTokenService, AWSSecurityTokenServiceClientBuilder}
import org.evdafen.sbtaws.{DockerImage, DockerTag}
import sbt.Logger
import scala.sys.process.Process

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
  * All the ECR actions
  */
object EcrActions {

  def createEcrClient(region: Regions, credentialsProvider: AWSCredentialsProvider): AmazonECR =
    AmazonECRClientBuilder
      .standard()
      .withRegion(region)
      .withCredentials(credentialsProvider)
      .build()

  def createStsClient(region: Regions, credentialsProvider: AWSCredentialsProvider): AWSSecurityTokenService =
    AWSSecurityTokenServiceClientBuilder
      .standard()
      .withRegion(region)
      .withCredentials(credentialsProvider)
      .build()

  def buildRepositoryRequest(repositoryName: String): CreateRepositoryRequest = {
    val request = new CreateRepositoryRequest
    request.setRepositoryName(repositoryName)
    request
  }

  def getAccountId(client: AWSSecurityTokenService, request: GetCallerIdentityRequest): String =
    client.getCallerIdentity(request).getAccount

  def buildCallerIdentityRequest: GetCallerIdentityRequest =
    new GetCallerIdentityRequest()

  def buildAuthorizationTokenRequest: GetAuthorizationTokenRequest = new GetAuthorizationTokenRequest

  /**
   * Non-fatal SDK errors are caught and only their message is logged, so the method returns
   * normally either way and callers cannot tell creation from failure.
   */
  def createRepository(client: AmazonECR, request: CreateRepositoryRequest)(implicit logger: Logger): Unit =
    try {
      logger.info(s"Creating repository ${request.getRepositoryName}")
      val result = client.createRepository(request)
      logger.info(s"""
                     |Created Repository
                     |Name: ${result.getRepository.getRepositoryName}
                     |RegistryId: ${result.getRepository.getRegistryId}
                     |ARN: ${result.getRepository.getRepositoryArn}
                     |URI: ${result.getRepository.getRepositoryUri}
         """.stripMargin)
    } catch {
      case NonFatal(e) =>
        logger.error("Unable to create repository")
        logger.error(e.getMessage)
    }

  /**
   * Only the first authorization data entry is used: its token is Base64-decoded as UTF-8 and
   * split on colons, so a decoded user:pass yields username user and password pass. No entry, or a
   * split into anything other than two parts (such as a colon inside the password), throws
   * IllegalStateException.
   */
  def getDockerCredentials(client: AmazonECR,
                           request: GetAuthorizationTokenRequest)(implicit logger: Logger): DockerCredentials =
    client
      .getAuthorizationToken(request)
      .getAuthorizationData
      .asScala
      .map(result => result.getAuthorizationToken)
      .map(token => Base64.getDecoder.decode(token))
      .map(bytes => new String(bytes, "UTF-8"))
      .map(decoded => decoded.split(":"))
      .headOption match {
      case Some(credentials) if credentials.size == 2 =>
        DockerCredentials(credentials(0), credentials(1))
      case _ => throw new IllegalStateException("Authorization token not found.")
    }

  def login(accountId: String, regions: Regions, dockerCredentials: DockerCredentials)(implicit logger: Logger): Unit = {
    val region = Region.getRegion(regions)
    val result =
      Process(
        s"docker login -u ${dockerCredentials.username} -p ${dockerCredentials.password} https://$accountId.dkr.ecr.${region.getName}.${region.getDomain}"
      ).!

    result match {
      case 0 => logger.info("Login success")
      case _ => logger.error("Login failed")
    }
  }

  /**
   * Tags are handled independently: a failed tag step skips the push for that tag only, and the
   * loop moves on to the next tag.
   */
  def pushDockerImage(ecrClient: AmazonECR,
                      accountId: String,
                      dockerImage: DockerImage,
                      regions: Regions,
                      repositoryName: String)(implicit logger: Logger): Unit = {
    val region = Region.getRegion(regions)
    dockerImage.tags.foreach { tag =>
      val destination = getDestination(accountId, repositoryName, region, tag)
      tagDockerImage(dockerImage.name, destination) match {
        case true =>
          pushDockerImageToRepository(destination) match {
            case true => logger.info(s"${dockerImage.name} pushed successfully")
            case _    => logger.error(s"pushing failed to $destination")
          }
        case _ => logger.error(s"Tagging failed. Source image: ${dockerImage.name} Target image: $destination")
      }
    }
  }

  /**
   * True only when docker exits with code 0.
   */
  def tagDockerImage(imageName: String, destination: String): Boolean =
    Process(s"docker tag $imageName $destination").! == 0

  def pushDockerImageToRepository(destination: String): Boolean =
    Process(s"docker push $destination").! == 0

  /**
   * For account 123456789012, repository app, region us-east-1 (domain amazonaws.com) and tag 1.0,
   * this gives 123456789012.dkr.ecr.us-east-1.amazonaws.com/app:1.0.
   */
  private def getDestination(accountId: String, repositoryName: String, region: Region, tag: DockerTag) =
    s"$accountId.dkr.ecr.${region.getName}.${region.getDomain}/$repositoryName:${tag.name}"
}
