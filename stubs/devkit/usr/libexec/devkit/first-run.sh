# Stand-in devkit (stubs/devkit): the devkit's first-run step.
echo "devkit first run: done in $PREFIX"
