package org.evdafen.sbtaws.ecr

/**
  * Credentials for pushing to docker
  * @param username username
  * @param password password
  */
case class DockerCredentials(username: String, password: String)
