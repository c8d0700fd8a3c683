/*
 * Runs the MixinClasses Gradle task on the sample config twice, once with keepMixinClasses false
 * and once true. Both runs must overwrite Target.greet, and the mixin class file must be copied
 * only when kept. A further run over "classes" must fail.
 */
package net.syvatro.postprocess

import java.io.File

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test

public class Target {
    public fun greet() = "plain"
}

public class MixinClassesTest {
    @Test
    public fun appliesMixins() {
        val project = ProjectBuilder.builder().withProjectDir(File("target")).build().also { it.repositories.mavenCentral() }
        // Each call registers a task named after the directory and flag, clears its destination
        // and returns the package directory inside it.
        fun process(classes: String, keep: Boolean) = project.file("build/$classes$keep").also { destination ->
            destination.apply { deleteRecursively(); mkdirs() }
            project.tasks.create(classes + keep, MixinClasses::class.java) {
                configs.from("test-classes/sample.json")
                classesDirectory.set(project.file(classes))
                destinationDirectory.set(destination)
                keepMixinClasses.set(keep)
            }.process()
        }.resolve("net/syvatro/postprocess")
        for (keep in listOf(false, true)) {
            val classes = process("test-classes", keep)
            // The returned string "mixed" is stored in the class file's constant pool, so a text
            // search finds it.
            check("mixed" in classes.resolve("Target.class").readText())
            check(classes.resolve("mixin/TargetMixin.class").exists() == keep)
        }
        check(runCatching { process("classes", false) }.isFailure)
    }
}
