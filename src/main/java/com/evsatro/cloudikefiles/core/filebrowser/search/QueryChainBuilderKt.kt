package com.evsatro.cloudikefiles.core.filebrowser.search
