/*
 * Function value that passes a profile transform, a function from one profile to another,
 * unchanged to the view model's update.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.PublishContextProfile

private class UpdateProfileAction(private val receiver: PublishContextEditorViewModel) :
    (((PublishContextProfile) -> PublishContextProfile)) -> Unit {
  override fun invoke(transform: (PublishContextProfile) -> PublishContextProfile) {
    receiver.update(transform)
  }
}
