/*
 * Applies Mixin configurations ahead of time to a tree of compiled classes and writes the results
 * to a destination directory. main reads its flags, builds the class loader that InvokerService
 * reads bytecode from, starts Mixin, registers the configs and sends each class file through one
 * transformer. InvokerService is the Mixin service that supplies class nodes, resources and a
 * map-backed property store. `classes` must be set before Mixin asks for any class node.
 */
package net.syvatro.mixin

import java.io.File
import java.net.URLClassLoader

import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.*
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.mixin.*
import org.spongepowered.asm.mixin.transformer.*
import org.spongepowered.asm.service.*

private lateinit var classes: URLClassLoader

public fun main(args: Array<String>) {
    // Returns the argument after the flag, split on ", ", with empty entries dropped, so "a.jar,
    // b.jar" gives two paths and an empty argument gives an empty list.
    fun option(name: String) = args[args.indexOf(name) + 1].split(", ").minus("")
    val source = File(option("-s")[0])
    // The platform loader is the parent, so lookups see only the given roots and JDK platform
    // classes; the source directory comes first.
    classes = URLClassLoader((option("-s") + option("-p")).map { File(it).toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
    // Mixin must be bootstrapped before configurations can be added.
    MixinBootstrap.init()
    option("-c").forEach(Mixins::addConfiguration)
    val transformer = (MixinService.getService() as InvokerService).transformer()
    for (file in source.walk().filter { it.isFile }) {
        val path = file.toRelativeString(source)
        val name = path.removeSuffix(".class").replace(File.separatorChar, '.')
        // A class counts as a mixin when its dotted name starts with some config's mixin package.
        val mixin = Mixins.getConfigs().any { name.startsWith(it.config.mixinPackage) }
        // Mixin classes are copied only when -k is exactly "true".
        if (mixin && option("-k")[0] != "true") continue
        val bytes = file.readBytes()
        // Non-class files and mixin classes are copied unchanged, and parent directories are
        // created to mirror the source tree.
        File(option("-d")[0], path).apply { parentFile.mkdirs() }.writeBytes(
            if (mixin || !path.endsWith(".class")) bytes else transformer.transformClass(MixinEnvironment.getDefaultEnvironment(), name, bytes))
    }
}

public class InvokerService : MixinServiceAbstract(), IClassBytecodeProvider, IGlobalPropertyService {
    private val properties = HashMap<IPropertyKey, Any?>()

    /**
     * Creates a new transformer from the internally registered factory on each call.
     */
    public fun transformer() = getInternal(IMixinTransformerFactory::class.java).createTransformer()

    override fun getName() = "compile-mixin-invoker"
    override fun isValid() = true
    override fun getClassProvider() = null
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents() = listOf<String>()
    override fun getPrimaryContainer() = ContainerHandleVirtual(name)
    /**
     * Treats the name as a filesystem path, so -c config paths are opened from disk.
     */
    override fun getResourceAsStream(name: String) = File(name).inputStream()
    override fun getClassNode(name: String) = getClassNode(name, true)
    /**
     * The transform flag is ignored; the raw bytes come from `classes`, and a missing class raises
     * ClassNotFoundException.
     */
    override fun getClassNode(name: String, transform: Boolean) = ClassNode().also {
        ClassReader(classes.getResourceAsStream(name.replace('.', '/') + ".class") ?: throw ClassNotFoundException(name)).accept(it, 0)
    }
    /**
     * Each call returns a new key, so keys compare by identity and the same name twice gives two
     * distinct keys.
     */
    override fun resolveKey(name: String) = object : IPropertyKey {}
    override fun <T> getProperty(key: IPropertyKey) = properties[key] as T
    override fun setProperty(key: IPropertyKey, value: Any?) { properties[key] = value }
    /**
     * A stored null falls back to the default.
     */
    override fun <T> getProperty(key: IPropertyKey, default: T) = (properties[key] ?: default) as T
    override fun getPropertyString(key: IPropertyKey, default: String) = getProperty(key, default)
}
