/*
 * Gradle task that post-processes compiled classes by running a separate JVM program over them. At
 * execution time it extracts an invoker jar bundled in the plugin into the build directory. It
 * runs that jar with Kotlin stdlib and Sponge Mixin artifacts, passing the class directory, output
 * directory, config files and lookup classpath as flags. The annotated inputs and output let
 * Gradle cache the run or skip it.
 */
package net.syvatro.postprocess

import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
public abstract class MixinClasses : DefaultTask() {
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val configs: ConfigurableFileCollection

    /**
     * NONE means only the contents of these files count for up-to-date and cache checks, so moving
     * the same jars elsewhere does not invalidate a result.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    public abstract val classpath: ConfigurableFileCollection

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val classesDirectory: DirectoryProperty

    @get:OutputDirectory
    public abstract val destinationDirectory: DirectoryProperty

    @get:Input
    @get:Optional
    public abstract val keepMixinClasses: Property<Boolean>

    /**
     * Each property is frozen on first read, so later configuration cannot change a value after
     * the task has used it.
     */
    init {
        configs.finalizeValueOnRead()
        classpath.finalizeValueOnRead()
        classesDirectory.finalizeValueOnRead()
        destinationDirectory.finalizeValueOnRead()

        // Defaulting to false means the -k flag always receives a value.
        keepMixinClasses.convention(false).finalizeValueOnRead()
    }

    @TaskAction
    public fun process() {
        project.javaexec {
            val resourceName = "compile-mixin-invoker.jar"

            // The invoker jar is bundled in this plugin and extracted into the build directory before running it
            (this@MixinClasses.javaClass.getResourceAsStream("/$resourceName")
                ?: throw IllegalStateException("Missing $resourceName in the jvm-post-processing plugin Jar.")).use {
                val mixinInvokerFile = project.layout.buildDirectory.file(resourceName).get().asFile

                // REPLACE_EXISTING overwrites the jar extracted by an earlier run; without it the
                // copy would throw FileAlreadyExistsException.
                Files.copy(it, mixinInvokerFile.toPath(), StandardCopyOption.REPLACE_EXISTING)

                mainClass.set("net.syvatro.mixin.MainKt")

                classpath = project.files(mixinInvokerFile, project.configurations.detachedConfiguration(
                    project.dependencies.create("org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.6.21"),
                    project.dependencies.create("net.fabricmc:sponge-mixin:0.13.2+mixin.0.8.5")
                ))
            }

            // The file lists are joined with the default ", " separator of joinToString, and the
            // Boolean after -k is passed as text.
            args(
                "-s",
                classesDirectory.asFile.get().absolutePath,

                "-d",
                destinationDirectory.asFile.get().absolutePath,

                "-c",
                configs.joinToString { it.absolutePath },

                "-p",
                this@MixinClasses.classpath.joinToString { it.absolutePath },
                "-k", keepMixinClasses.get()
            )

            // Child output goes to this process's stderr. After the run, a launch failure is
            // rethrown, and a nonzero exit code then fails the task.
            standardOutput = System.err
        }.rethrowFailure().assertNormalExitValue()
    }
}
