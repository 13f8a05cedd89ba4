resolvers += Resolver.mavenLocal

addSbtPlugin("org.evdafen" % "sbtaws" % "0.1.0-SNAPSHOT")
