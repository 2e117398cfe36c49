/**
 * Records build metadata for this package (version, short version, source revision, branch, build
 * user, build time, source location and source checksum) through a package-level annotation.
 */
@HiveVersionAnnotation(version = "2.3.6-mapr-2201-r14", shortVersion = "2.3.6-mapr", revision = "7981d62ac06cc6bd2997f0d8502932f3471731d4", branch = "(HEAD detached at 2.3.6-mapr-2201-r14)", user = "root", date = "Mon Aug 11 06:31:35 PDT 2025", url = "git://build-host.example/data/jenkins/workspace/hive_branch-2.3.6-mapr-mep-6.3.6/mapr-hive-2.3.6/dl/mapr-hive-2.3", srcChecksum = "54c7275f0f5be41238f2725bc5d6dd36")
package org.apache.hive.common;
