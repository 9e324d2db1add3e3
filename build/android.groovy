// Android build steps that Maven has no plugin for here: each resolved AAR is unpacked under
// the build folder and its classes.jar put on the class path by its own scope; then Debian's
// aapt v1 compiles the app's resources with those of the AARs into R and a resource APK, and
// Robolectric is told where they are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def out = new File(project.build.directory)
def gen = new File(out, "generated-sources/r")
gen.mkdirs()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = []
project.artifacts.each { a ->
    if (a.type != "aar") return
    def dir = new File(out, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt v1 refuses <id name="x"/> in values files; it takes <item type="id" name="x"/>.
        if (new File(dir, "res").isDirectory()) new File(dir, "res").eachFileRecurse { f ->
            if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    def handler = new DefaultArtifactHandler("aar")
    handler.addedToClasspath = true
    handler.language = "java"
    a.artifactHandler = handler
    a.file = new File(dir, "classes.jar")
    if (a.scope == "test") return
    def rTxt = new File(dir, "R.txt")
    if (new File(dir, "res").isDirectory()) resDirs << new File(dir, "res")
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    }
}

def apk = new File(out, "app.ap_")
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", new File(base, "src/main/AndroidManifest.xml").path,
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", new File(base, "src/main/res").path]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["-A", new File(base, "src/main/assets").path,
        "--extra-packages", packages.unique().join(":"),
        "-J", gen.path, "-F", apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) {
    throw new RuntimeException("aapt failed:\n" + err)
}
project.addCompileSourceRoot(gen.path)

def config = new File(out, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, "src/main/AndroidManifest.xml").path}
android_merged_resources=${new File(base, "src/main/res").path}
android_merged_assets=${new File(base, "src/main/assets").path}
android_resource_apk=${apk.path}
android_custom_package=com.calrenor.osmdroid
"""
