/*
 * Adds an sbt plugin with three tasks that create an ECR repository, log Docker in to the
 * registry, and push an image. Each task reads the region, repository and image settings and
 * builds fresh ECR or STS clients from one shared profile credentials provider. It then hands the
 * real work to EcrActions. Login and push first look up the account id through STS before calling
 * ECR.
 */
package org.evdafen.sbtaws

import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.regions.Regions
import sbt.Keys._
import sbt._
import org.evdafen.sbtaws.ecr.EcrActions
import org.evdafen.sbtaws.ecr.EcrActions._

/**
  * sbt plugin to create ECR repositories and push images
  */
object EcrPlugin extends AutoPlugin {

  /**
   * Built once when the plugin object loads and shared by every task and project; it reads keys
   * from the local AWS profile.
   */
  val awsCredentials = new ProfileCredentialsProvider()

  object autoImport {
    lazy val Ecr = config("ecr")
    lazy val ecrRegion = settingKey[Regions]("Amazon EC2 region.")
    lazy val ecrRepository = settingKey[ECRRepository]("a collection of ECR repositories to create")
    lazy val ecrDockerImage = settingKey[DockerImage]("the docker image to push to the ECR repo")
    lazy val login = taskKey[Unit]("Login to the ECR Repo")
    lazy val createRepository = taskKey[Unit]("create an ECR repo")
    lazy val push = taskKey[Unit]("push a docker image to the ECR repo")
  }

  override def requires = plugins.JvmPlugin

  /**
   * With allRequirements the plugin turns on for every project that has JvmPlugin, without an
   * explicit enablePlugins.
   */
  override def trigger = allRequirements

  /**
   * inConfig scopes all tasks and their settings to Ecr, so users run e.g. ecr:push and must set
   * ecrRegion in Ecr.
   */
  override lazy val projectSettings = inConfig(autoImport.Ecr)(EcrSettings)

  import autoImport._
  lazy val EcrSettings: Seq[Def.Setting[_]] = Seq(
    createRepository := {
      val repository = ecrRepository.value
      val region = ecrRegion.value
      val logger = streams.value.log
      val client = createEcrClient(region, awsCredentials)
      val request = buildRepositoryRequest(repository.name)
      EcrActions.createRepository(client, request)(logger)
    },
    login := {
      val region = ecrRegion.value
      val logger = streams.value.log
      val identRequest = buildCallerIdentityRequest
      val authTokenRequest = buildAuthorizationTokenRequest
      val stsClient = createStsClient(region, awsCredentials)
      val ecrClient = createEcrClient(region, awsCredentials)
      // The STS caller identity supplies the account id that, with the region, addresses the
      // account's registry.
      val accountId = getAccountId(stsClient, identRequest)
      val dockerCredentials = getDockerCredentials(ecrClient, authTokenRequest)(logger)
      EcrActions.login(accountId, region, dockerCredentials)(logger)
    },
    push := {
      val repository = ecrRepository.value
      val region = ecrRegion.value
      val image = ecrDockerImage.value
      val logger = streams.value.log
      val identRequest = buildCallerIdentityRequest
      val stsClient = createStsClient(region, awsCredentials)
      val ecrClient = createEcrClient(region, awsCredentials)
      val accountId = getAccountId(stsClient, identRequest)
      pushDockerImage(ecrClient, accountId, image, region, repository.name)(logger)
    }
  )
}
